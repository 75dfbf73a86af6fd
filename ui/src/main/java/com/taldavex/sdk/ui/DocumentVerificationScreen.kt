/*
 * Compose navigation destination that shows the document verification view and submits the
 * captured document for checking. The screen keeps an error flag and a last-state counter in
 * remembered state and hands both to a resume effect tied to the lifecycle owner. Retry clears the
 * flag and calls verify again; cancel goes to the failure route. verify uploads on the IO
 * dispatcher and, on success, returns to Main to open the completion route.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController

import com.taldavex.kmp.models.Account
import com.taldavex.ui.component.WindowBarColor
import com.taldavex.ui.document.DocumentVerification
import com.taldavex.ui.theme.SelfModifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DocumentVerificationScreen(

    private val selfModifier: SelfModifier,
    private val account: () -> Account,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val selfColor = selfModifier.color
        WindowBarColor(selfColor.backgroundPrimary, selfColor.backgroundPrimary)

        val lifecycleOwner = LocalLifecycleOwner.current
        // Remembered so the flag survives recomposition; retry resets it before verifying so the
        // error view clears while the new request runs.
        val isError = remember { mutableStateOf(false) }
        // Display documents verification
        DocumentVerification(
            selfModifier,
            isError = isError.value,
            onScan = { },
            onRetry = {
                isError.value = false
                verify(account, navController, routes, isError)
            },
            onCancel = { navController.navigate(routes.documentFailed) },
        )

        // Starts at 0 and is shared with the resume effect, keeping its value across
        // recompositions.
        val lastState = remember { mutableIntStateOf(0) }

        /**
         * Execute code when lifecycle changes
         */
        LaunchedEffect(
            lifecycleOwner,
            remember(account, navController, routes) {
                // Keyed on account, navController and routes, so the effect object is rebuilt only
                // when one of them changes; LaunchedEffect restarts when it or lifecycleOwner
                // changes.
                DocumentVerificationResumeEffect(account, navController, routes, isError, lastState)
            }
        )

        DisposableEffect(lifecycleOwner) {
            onDispose { }
        }
    }

    companion object {
        fun verify(
            account: () -> Account,
            navController: NavController,
            routes: DocumentRoute,
            isError: MutableState<Boolean>
        ) {
            // A passport whose chip was not read sends nothing; an ID card has no chip and sends its images.
            if (docType == "passport" && passport == null) return
            documentFlowScope.launch(Dispatchers.IO) {
                // account() is read here, so the upload uses the account current at launch; a null
                // mrzInfo is sent as an empty string.
                verifyDocument(
                    account = account(),
                    front = frontImage,
                    back = backImage,
                    selfie = selfieImage,
                    data = mrzInfo?.toString() ?: ""
                ) { exception ->
                    exception?.also {
                        // Only the flag changes on failure; the composable reads it and shows the
                        // error with its retry action.
                        isError.value = true
                    } ?: run {
                        // Navigation has to run on the main thread, so the success path switches
                        // back from IO.
                        documentFlowScope.launch(Dispatchers.Main) {
                            navController.navigate(routes.completed) {
                                popUpTo(routes.addDocumentGraph) {
                                    // Inclusive removes the whole add-document graph from the back
                                    // stack, so back does not return into the flow.
                                    inclusive = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
