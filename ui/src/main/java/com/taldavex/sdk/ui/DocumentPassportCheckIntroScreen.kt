/*
 * Shows the passport check intro, which has three exits. Close pops one entry, start moves forward
 * to the liveness check, and cancel leaves the whole document flow.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCheckIntro
import com.taldavex.ui.theme.SelfModifier

@Suppress("TooManyFunctions")
internal class DocumentPassportCheckIntroScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val startRoute: String,
    private val onFinish: (Boolean, Exception?) -> Unit,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        applyScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        // Close and cancel differ. Close pops only this screen and does not call onFinish. Cancel
        // pops through startRoute inclusive, then reports onFinish(false, null). For example, a
        // stack of host, startRoute, intro is left with only host.
        PassportCheckIntro(
            self = selfModifier,
            onClose = {
                navController.popBackStack()
            },
            onStartLivenessCheck = {
                navController.navigate(
                    route = routes.livenessCheck,
                )
            },
            onCancel = {
                navController.popBackStack(
                    route = startRoute,
                    inclusive = true,
                )
                onFinish(false, null)
            },
        )
    }
}
