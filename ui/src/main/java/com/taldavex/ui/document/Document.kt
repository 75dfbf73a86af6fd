/*
 * Screens of the document flow: a waiting screen that turns into a retry offer on error, the
 * failed and success end screens, and two passport introductions. Each takes only a SelfModifier
 * and callbacks, so the caller decides what each tap or back press leads to. Five of the six
 * screens use BackHandler, which catches system back while they are shown and sends it to a
 * callback instead of the usual back handling.
 */
package com.taldavex.ui.document

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.taldavex.ui.component.SelfScreen
import com.taldavex.ui.theme.SelfModifier

/** Waits for the verification; on an error it offers to retry. */
@Composable
internal fun DocumentVerification(
    self: SelfModifier,
    isError: Boolean,
    onScan: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    SelfScreen(self, "Verifying your document") {
        // isError only picks the body; Cancel is shown in both states, so the user can leave while
        // waiting as well as after an error.
        if (isError) {
            Text("Your document could not be verified.")
            Button(onClick = onRetry) { Text("Retry") }
        } else {
            Text("Please wait while your document is verified.")
        }
        TextButton(onClick = onCancel) { Text("Cancel") }
    }
}

/** System back exits. */
@Composable
internal fun DocumentFailed(self: SelfModifier, onExit: () -> Unit, onFinish: () -> Unit) {
    SelfScreen(self, "Document verification failed") {
        Text("Your document was not verified.")
        Button(onClick = onFinish) { Text("Close") }
    }
    // While this screen is composed, system back calls onExit rather than popping the destination;
    // the Close button calls onFinish.
    BackHandler(onBack = onExit)
}

/** System back exits. */
@Composable
internal fun DocumentSuccess(self: SelfModifier, onExit: () -> Unit, onFinish: () -> Unit) {
    SelfScreen(self, "Document verified") {
        Text("Your document has been verified.")
        Button(onClick = onFinish) { Text("Done") }
    }
    // Back and Done lead to different callbacks, onExit and onFinish.
    BackHandler(onBack = onExit)
}

/** System back closes. */
@Composable
internal fun PassportCheckIntro(
    self: SelfModifier,
    onClose: () -> Unit,
    onStartLivenessCheck: () -> Unit,
    onCancel: () -> Unit,
) {
    SelfScreen(self, "Verify your passport") {
        Text("You take a selfie, a picture of your passport's photo page, and hold your phone to the passport to read its chip.")
        Button(onClick = onStartLivenessCheck) { Text("Start the liveness check") }
        TextButton(onClick = onCancel) { Text("Cancel") }
    }
    // System back calls onClose, while the Cancel button calls onCancel.
    BackHandler(onBack = onClose)
}

/** System back closes. */
@Composable
internal fun PassportCaptureMRZIntro(self: SelfModifier, onClose: () -> Unit, onStartMRZCapture: () -> Unit) {
    SelfScreen(self, "Passport photo page") {
        Text("Take a picture of your passport's photo page, with the two lines of characters at its bottom.")
        Button(onClick = onStartMRZCapture) { Text("Start the capture") }
    }
    BackHandler(onBack = onClose)
}
