/*
 * Screens of the email flow: intro, address entry, code entry and failure. Each screen keeps only
 * its own typed text in remembered state and passes values out through callbacks. Sending,
 * checking the code, counting attempts and moving between screens are left to the caller, which
 * also supplies the remaining-attempt count shown on the code screen.
 */
package com.taldavex.ui.verification

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.taldavex.ui.FlowType
import com.taldavex.ui.component.SelfScreen
import com.taldavex.ui.component.SelfTextField
import com.taldavex.ui.theme.SelfModifier

@Composable
internal fun EmailIntro(self: SelfModifier, type: FlowType, onBack: () -> Unit, onStart: () -> Unit) {
    SelfScreen(self, "Verify your email address") {
        Text("We send a code to your email address; entering it proves the address is yours.")
        Button(onClick = onStart) { Text("Start") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

/** [onSend] gets the address and a function that makes the send button usable again after a failed send. */
@Composable
internal fun EmailEnterAddress(
    self: SelfModifier,
    type: FlowType,
    onBack: () -> Unit,
    onSend: (email: String, retry: () -> Unit) -> Unit,
) {
    // Both values live only in this screen's composition; email starts empty, so the send button
    // starts disabled.
    var email by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    SelfScreen(self, "Enter your email address") {
        // Each change is trimmed, so a space typed at either end is dropped at once; typing "ann "
        // leaves "ann".
        SelfTextField("Email address", email, { email = it.trim() })
        // sending is set before onSend, so the button greys out at once and a second tap cannot
        // send again. The button becomes usable again only when the caller invokes the retry
        // function.
        Button(onClick = {
            sending = true
            onSend(email) { sending = false }
        }, enabled = !sending && email.isNotEmpty()) { Text("Send the code") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

@Composable
internal fun EmailEnterCode(
    self: SelfModifier,
    type: FlowType,
    remainingAttempt: Int?,
    onBack: () -> Unit,
    onVerifyCode: (code: String) -> Unit,
    onResend: () -> Unit,
    onFailed: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    SelfScreen(self, "Enter the code") {
        Text("Enter the code we sent to your email address.")
        SelfTextField("Code", code, { code = it.trim() })
        // A null count hides the line. A number is shown as given, for example "Attempts left: 2".
        if (remainingAttempt != null) Text("Attempts left: $remainingAttempt")
        // Beyond being non-empty, the code is not checked here; onVerifyCode receives it trimmed.
        Button(onClick = { onVerifyCode(code) }, enabled = code.isNotEmpty()) { Text("Verify") }
        TextButton(onClick = onResend) { Text("Send the code again") }
        TextButton(onClick = onFailed) { Text("Give up") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

@Composable
internal fun EmailFailed(self: SelfModifier, type: FlowType, onBack: () -> Unit, onFailure: () -> Unit) {
    SelfScreen(self, "Email verification failed") {
        Text("Your email address could not be verified.")
        Button(onClick = onFailure) { Text("Close") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}
