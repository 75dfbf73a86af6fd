/*
 * Shows the liveness intro with five attempts passed in, and moves to the liveness check route
 * when the user starts. Leaving through the intro's close action or through the system back button
 * pops this entry and reports onFinish(false, null), so the host sees the flow end with neither
 * success nor an error.
 */
package com.taldavex.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.liveness.LivenessCheckIntro
import com.taldavex.ui.theme.SelfModifier

@Suppress("TooManyFunctions")
internal class DocumentLivenessIntroScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val onFinish: (Boolean, Exception?) -> Unit,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        applyScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        LivenessCheckIntro(
            self = selfModifier,
            livenessAttempts = 5,
            onClose = {
                navController.popBackStack()
                onFinish(false, null)
            },
            onStartLivenessCheck = {
                navController.navigate(
                    route = routes.livenessCheck,
                )
            },
        )

        // Intercepts system back so it ends the flow the same way onClose does. Without this
        // handler, back would only pop the stack and onFinish would never be called.
        BackHandler {
            navController.popBackStack()
            onFinish(false, null)
        }
    }
}
