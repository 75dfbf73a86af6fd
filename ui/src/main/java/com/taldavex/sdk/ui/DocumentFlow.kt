/*
 * Wires the add-document flow into a navigation graph and sends what it gathers for verification.
 * The screens pass data through the file-level variables below (document type, images, MRZ, chip
 * data groups), not through navigation arguments, and the verification step reads them back. At
 * the intro, a passport starts the passport check and any other type starts the liveness intro.
 * The destinations wired here lead from the typed MRZ to the chip read and then to verification,
 * and from the card's front to its back and then to verification. verifyDocument turns the
 * gathered data into one request, and DocumentVerificationResumeEffect starts it again each time
 * the verification screen resumes.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import com.taldavex.common.exception.SelfException
import com.taldavex.kmp.models.Account
import com.taldavex.kmp.models.DataObject
import com.taldavex.kmp.models.ResponseStatus
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.kmp.models.VerificationResponse
import com.taldavex.ui.theme.SelfModifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.jmrtd.lds.icao.MRZInfo

/** Not tied to a composition: a verification goes on after its screen is left. */
internal val documentFlowScope: CoroutineScope = CoroutineScope(Job())
/** What the flow has gathered so far; the flow's first screen clears it. */
internal var passport: Map<String, ByteArray>? = null
/**
 * An empty array means nothing was captured; verifyDocument leaves empty images out of the
 * request.
 */
internal var frontImage: ByteArray = byteArrayOf()
internal var backImage: ByteArray = byteArrayOf()
internal var selfieImage: ByteArray = byteArrayOf()
/**
 * Set from the typed or scanned MRZ, then replaced by the chip's data group 1 when the chip gives
 * one; its toString becomes the request's MRZ text.
 */
internal var mrzInfo: MRZInfo? = null
/** "passport", or another document type, which takes the ID card path. */
internal var docType: String? = null

/**
 * The account stays a lambda and is resolved only when a verification starts; the success and
 * failed screens report true or false to onFinish.
 */
internal fun NavGraphBuilder.addDocumentRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    account: () -> Account,
    onFinish: (Boolean, Exception?) -> Unit,
) {
    val routes = DocumentRoute(route)
    // The whole graph is popped when the flow ends: `completed` is reached after the graph was popped
    // and put back, so no destination of the first run is still there then.
    val startRoute = routes.addDocumentGraph
    navigation(
        startDestination = routes.intro,
        route = routes.addDocumentGraph,
        arguments = listOf(navArgument("type") { nullable = true
            type = NavType.StringType })
    ) {
        composable(routes.intro) {
            // A missing type argument leaves docType null, which the check below treats like an ID
            // card.
            docType = it.arguments?.getString("type")
            // These assignments run each time this destination composes, so a new run of the flow
            // starts with no captured data; the variables are file-level and keep the previous
            // run's values until then.
            passport = null
            frontImage = byteArrayOf()
            backImage = byteArrayOf()
            selfieImage = byteArrayOf()
            mrzInfo = null
            if (docType == "passport") {
                DocumentPassportCheckIntroScreen(selfModifier, navController, routes, startRoute, onFinish)(this, it)
            } else {
                DocumentLivenessIntroScreen(selfModifier, navController, onFinish, routes)(this, it)
            }
        }
        composable(routes.livenessCheck) { DocumentLivenessCheckScreen(selfModifier, navController, routes)(this, it) }
        composable(routes.passportCaptureMRZIntro) { DocumentPassportMrzIntroScreen(selfModifier, navController, routes)(this, it) }
        composable(routes.passportCaptureMRZ) { DocumentPassportMrzReadingScreen(selfModifier, navController, routes)(this, it) }
        composable(routes.passportEnterMRZ) {
            // Back pops one destination; this callback runs only after PassportEnterMRZScreen has
            // stored a valid MRZ in mrzInfo, so the chip read finds it.
            PassportEnterMRZScreen(selfModifier, onBack = { navController.popBackStack() }) {
                navController.navigate(routes.passportNFCScan)
            }
        }
        composable(routes.passportNFCScan) {
            // By the time this callback runs the chip screen has set passport, so verify does not
            // return early for a passport.
            PassportNFCScanScreen(selfModifier, onBack = { navController.popBackStack() }) {
                navController.navigate(routes.verification)
            }
        }
        composable(routes.iDDocumentCaptureFrontIntro) {
            IdCardCaptureIntro(selfModifier, onBack = { navController.popBackStack() }) {
                navController.navigate(routes.iDDocumentCaptureFront)
            }
        }
        composable(routes.iDDocumentCaptureFront) {
            IdCardCaptureScreen(selfModifier, "Front of your ID card", "Capture the front", onBack = { navController.popBackStack() }) {
                // The reduced JPEG of the front goes to frontImage; the back screen below does the
                // same with backImage before moving on to verification.
                frontImage = it
                navController.navigate(routes.iDDocumentCaptureBack)
            }
        }
        composable(routes.iDDocumentCaptureBack) {
            IdCardCaptureScreen(selfModifier, "Back of your ID card", "Capture the back", onBack = { navController.popBackStack() }) {
                backImage = it
                navController.navigate(routes.verification)
            }
        }
        composable(routes.verification) {
            DocumentVerificationScreen(selfModifier, account, navController, routes)(this, it)
        }
        composable(routes.documentFailed) {
            DocumentFailedScreen(selfModifier, navController, startRoute, onFinish)(this, it)
        }
        composable(routes.completed) {
            DocumentSuccessScreen(selfModifier, navController, startRoute, onFinish)(this, it)
        }
    }
}

/**
 * Sends a DocumentCredential verification with the images that are not empty and the MRZ text [data];
 * [callback] gets null when the response accepts it, the error otherwise.
 */
internal suspend fun verifyDocument(
    account: Account,
    front: ByteArray,
    back: ByteArray,
    selfie: ByteArray,
    data: String,
    callback: (Exception?) -> Unit,
) {
    // For an ID card with a front and a back but no selfie, images keeps frontImage and backImage;
    // proofs then adds mrz, which holds the MRZ text as UTF-8 bytes, or no bytes when no MRZ was
    // set.
    val images = mapOf("frontImage" to front, "backImage" to back, "selfieImage" to selfie).filterValues { it.isNotEmpty() }
    val proofs = images.mapValues { DataObject.Builder().setData(it.value).setContentType("image/jpeg").build() } +
        ("mrz" to DataObject.Builder().setData(data.encodeToByteArray()).setContentType("text/plain").build())
    val req = VerificationRequest.Builder().setTypes(listOf("DocumentCredential")).setProofs(proofs).build()
    // The listener is registered under the request's id before sending, so a response that arrives
    // during or right after send still reaches it; any response that is not an accepted
    // VerificationResponse counts as a failure.
    account.addResponseListenerForRequest(req.id()) { response ->
        if (response is VerificationResponse && response.status() == ResponseStatus.accepted) {
            callback(null)
        } else {
            callback(SelfException("the document was not verified"))
        }
    }
    // A failing send reports its exception through the same callback, so the caller handles both
    // outcomes in one place.
    try {
        account.send(req)
    } catch (e: Exception) {
        callback(e)
    }
}

/** The verification screen's lifecycle effect: starts `verify` each time the screen moves up into RESUMED. */
internal class DocumentVerificationResumeEffect(
    private val account: () -> Account,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val isError: MutableState<Boolean>,
    // the ordinal of the screen's last lifecycle state
    private val lastState: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The class's function type lets it serve as a LaunchedEffect block. currentStateFlow emits
     * only changes and never completes, so this runs until the effect is cancelled. State ordinals
     * run from DESTROYED 0 to RESUMED 4. With lastState starting at 0, the first RESUMED verifies.
     * Pausing to STARTED (3) and resuming verifies again, since 3 < 4. A recomposition does not,
     * because the remembered ordinal stays 4.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        navController.getBackStackEntry(routes.verification).lifecycle.currentStateFlow.collect { state ->
            if (state == Lifecycle.State.RESUMED && lastState.intValue < state.ordinal) {
                DocumentVerificationScreen.verify(account, navController, routes, isError)
            }
            // Stored after the check, so the next state is compared with the one before it.
            lastState.intValue = state.ordinal
        }
    }
}
