/*
 * Runs passport MRZ reading and sends every successful result to the NFC scan route. The MRZ data
 * comes either from the camera capture or from manual entry, and both paths set mrzInfo before
 * navigating. The capture path also stores a reduced copy of the captured image in frontImage.
 * Choosing manual entry opens the MRZ entry route, and back pops one entry.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.common.Logger
import com.taldavex.sdk.utils.ImageUtil
import com.taldavex.sdk.utils.toByteArray
import com.taldavex.ui.theme.SelfModifier

@Suppress("TooManyFunctions")
internal class DocumentPassportMrzReadingScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // When a capture delivers no image, frontImage keeps its earlier value, but the flow still
        // moves on to the NFC scan with the new mrzInfo.
        PassportMRZReadingScreen(
            self = selfModifier,
            onCaptured = { _, info, image ->
                mrzInfo = info
                image?.let {
                    // The image is shrunk before conversion, so frontImage holds the bytes of the
                    // reduced image, not of the full captured frame.
                    val reducedImage = ImageUtil.reduceImageSize(it)
                    frontImage = reducedImage.toByteArray()
                    // Logs the stored byte count next to the reduced width and height, which shows
                    // the result of the size reduction for each capture.
                    Logger.d(
                        "front capture size:${frontImage.size} - width:${reducedImage.width} - height:${reducedImage.height}",
                    )
                }
                navController.navigate(
                    route = routes.passportNFCScan,
                )
            },
            onMRZEntered = {
                mrzInfo = it
                navController.navigate(
                    route = routes.passportNFCScan,
                )
            },
            onEnterMRZ = {
                navController.navigate(
                    route = routes.passportEnterMRZ,
                )
            },
            onBack = {
                navController.popBackStack()
            },
        )
    }
}
