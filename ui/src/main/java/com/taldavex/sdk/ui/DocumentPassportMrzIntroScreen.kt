/*
 * Shows the passport MRZ capture intro. Starting navigates to the MRZ capture route, and closing
 * pops one entry.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCaptureMRZIntro
import com.taldavex.ui.theme.SelfModifier

@Suppress("TooManyFunctions")
internal class DocumentPassportMrzIntroScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        applyScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        // Close neither calls a finish callback nor clears earlier flow screens, so the user
        // simply returns to the previous step.
        PassportCaptureMRZIntro(
            self = selfModifier,
            onClose = {
                navController.popBackStack()
            },
            onStartMRZCapture = {
                navController.navigate(
                    route = routes.passportCaptureMRZ,
                )
            },
        )
    }
}
