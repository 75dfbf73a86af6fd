/*
 * Runs the liveness capture step of the document flow and picks the next route from the document
 * type once an image is captured. The image is stored in selfieImage before any navigation, and
 * back pops a single entry.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.theme.SelfModifier

@Suppress("TooManyFunctions")
internal class DocumentLivenessCheckScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LivenessCheckScreen(
            self = selfModifier,
            fromLoginFlow = false,
            onCaptured = { image, _ ->
                selfieImage = image
                if (docType == "passport") {
                    // Only a docType equal to the exact string "passport" goes to the passport MRZ
                    // intro. Any other value, including "Passport" with different casing, falls
                    // through to the ID front-side intro below.
                    navController.navigate(
                        route = routes.passportCaptureMRZIntro,
                    )
                    // Returning from the lambda here stops the ID front intro navigation below
                    // from also running after the passport route has been pushed.
                    return@LivenessCheckScreen
                }

                navController.navigate(
                    route = routes.iDDocumentCaptureFrontIntro,
                )
            },
            onBack = {
                navController.popBackStack()
            },
        )
    }
}
