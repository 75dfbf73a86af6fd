/*
 * Intro screen shown before the selfie. It states the attempt count the caller passes and offers
 * start and close. Unlike the passport intros, it registers no BackHandler.
 */
package com.taldavex.ui.liveness

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.taldavex.ui.component.SelfScreen
import com.taldavex.ui.theme.SelfModifier

@Composable
internal fun LivenessCheckIntro(
    self: SelfModifier,
    livenessAttempts: Int,
    onClose: () -> Unit,
    onStartLivenessCheck: () -> Unit,
) {
    SelfScreen(self, "Liveness check") {
        Text("Take a selfie to show that you are there. You have $livenessAttempts attempts.")
        Button(onClick = onStartLivenessCheck) { Text("Start the liveness check") }
        TextButton(onClick = onClose) { Text("Close") }
    }
}
