/*
 * Builds the navigation route strings of the email and document flows by appending fixed segments
 * to a base route the caller chooses, and paints the Activity window's background from Compose.
 * Each instance computes its strings once, so every destination of a flow shares one prefix and
 * changing the base moves them all together.
 */
package com.taldavex.sdk.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import com.taldavex.ui.theme.SelfModifier

/** The destinations of the email flow under its [route]. */
internal class EmailRoute(route: String) {
    val emailIntro = "$route/intro"
    val emailEnterAddress = "$route/enterAddress"
    val emailEnterCode = "$route/enterCode"
    val emailFailed = "$route/failed"
}

/** The document flow's graph and its destinations under its [route]. */
internal class DocumentRoute(route: String) {
    /**
     * The graph route keeps the Navigation argument placeholder {type}; base "document" gives
     * "document?type={type}", which "document?type=passport" matches with type set to passport.
     */
    val addDocumentGraph = "$route?type={type}"
    val intro = "$route/intro"
    val livenessCheck = "$route/livenessCheck"
    val passportCaptureMRZIntro = "$route/passportCaptureMRZIntro"
    val passportCaptureMRZ = "$route/passportCaptureMRZ"
    val passportEnterMRZ = "$route/passportEnterMRZ"
    val passportNFCScan = "$route/passportNFCScan"
    val iDDocumentCaptureFrontIntro = "$route/iDDocumentCaptureFrontIntro"
    val iDDocumentCaptureFront = "$route/iDDocumentCaptureFront"
    val iDDocumentCaptureBack = "$route/iDDocumentCaptureBack"
    val verification = "$route/verification"
    val documentFailed = "$route/documentFailed"
    val completed = "$route/completed"
}

/** Paints the window behind the screens. */
internal object ThemeBackground {
    @Composable
    fun set(selfModifier: SelfModifier, color: Color) {
        // A context that is not itself an Activity, such as a wrapper around one, casts to null
        // and the window is left unpainted.
        val window = (LocalContext.current as? Activity)?.window ?: return
        // SideEffect runs after each committed composition, so the window takes the latest color
        // and a discarded composition paints nothing.
        SideEffect { window.decorView.setBackgroundColor(color.toArgb()) }
    }
}

@Composable
internal fun applyScreenBackground(selfModifier: SelfModifier, color: Color) = ThemeBackground.set(selfModifier, color)
