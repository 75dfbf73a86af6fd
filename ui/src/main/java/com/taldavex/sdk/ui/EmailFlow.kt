/*
 * Builds the email-verification part of the SDK's navigation graph: an intro screen, an address
 * entry screen, a code entry screen and a failure screen. The address screen asks the account to
 * send a security code, and only an accepted reply moves the user on to code entry. The code
 * screen sends the address and code for verification. Success pops the whole flow and reports true
 * to onFinish, while repeated rejections lead to the failure screen, which pops the flow and
 * reports an exception. The screens share the file-level email and type and one coroutine scope,
 * and every reply is handled in a listener keyed by request id that switches to Main for
 * navigation and toasts.
 */
package com.taldavex.sdk.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import com.taldavex.common.exception.InvalidParameterException
import com.taldavex.common.exception.SelfException
import com.taldavex.sdk.SelfSDK
import com.taldavex.kmp.models.Account
import com.taldavex.kmp.models.DataObject
import com.taldavex.kmp.models.ResponseStatus
import com.taldavex.kmp.models.SecurityCodeRequest
import com.taldavex.kmp.models.SecurityCodeResponse
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.kmp.models.VerificationResponse
import com.taldavex.ui.FlowType
import com.taldavex.ui.theme.SelfModifier
import com.taldavex.ui.verification.EmailEnterAddress
import com.taldavex.ui.verification.EmailEnterCode
import com.taldavex.ui.verification.EmailFailed
import com.taldavex.ui.verification.EmailIntro
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One scope shared by every screen, with no lifecycle attached, so a request launched here keeps
 * running after its screen leaves the back stack.
 */
private val emailFlowScope: CoroutineScope = CoroutineScope(Job())
/**
 * Set when the user sends an address and read later by the verify and resend actions, which do
 * nothing while it is null or empty.
 */
private var email: String? = null
/**
 * Written each time the intro is composed and read by the later screens, so they show the same
 * flow type as the intro.
 */
private var type:FlowType = FlowType.Onboarding
/**
 * onFinish receives (false, null) when the user backs out of the intro, (true, null) on verified
 * success, and (false, exception) on failure; account is called again for each request rather than
 * captured once.
 */
internal fun NavGraphBuilder.addEmailRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    account: () -> Account,
    onFinish: (Boolean, Exception?) -> Unit,
) {
    val emailRoute = EmailRoute(route)
    // The start destination is also the route popped when the flow ends
    val startRoute = emailRoute.emailIntro
    // The nested graph takes an optional string type argument, for example
    // "$route?type=Onboarding".
    navigation(
        startDestination = startRoute,
        route = "$route?type={type}",
        arguments = listOf(navArgument("type") { nullable = true
            type = NavType.StringType })
    ) {

        composable(emailRoute.emailIntro) {
            // A missing argument falls back to Onboarding, while a value that is no FlowType name
            // makes valueOf throw IllegalArgumentException.
            type = it.arguments?.getString("type")?.let { value -> FlowType.valueOf(value) } ?: FlowType.Onboarding
            ThemeBackground.set(
                selfModifier, color = selfModifier.color.backgroundPrimary
            )
            // Remembered so the lambda keeps its identity across recompositions. It pops the
            // intro, then reports that the flow was left without a result.
            val onBack = remember(navController, onFinish) {
                {
                    navController.popBackStack()
                    onFinish(false, null)
                }
            }
            val onStart = remember(navController, emailRoute) {
                { navController.navigate(emailRoute.emailEnterAddress) }
            }
            EmailIntro(selfModifier, type, onBack, onStart)
            // System back ends the flow the same way as the back button.
            BackHandler(true, onBack)
        }
        composable(emailRoute.emailEnterAddress) {
            val isClicked = remember { mutableStateOf( false) }
            val context = LocalContext.current
            val attemptState = remember { mutableIntStateOf(0) }
            var canSendEmail = false

            ThemeBackground.set(
                selfModifier, color = selfModifier.color.backgroundPrimary
            )
            // Back returns to the intro, which stays the flow's start.
            val onBack: () -> Unit = remember(navController) {
                {
                    navController.popBackStack()
                }
            }

            val lifecycleOwner = LocalLifecycleOwner.current
            // The address is stored before the request runs so verify and resend can use it later;
            // on failure the screen is handed retryFunc again and the toast shows the reason.
            EmailEnterAddress(selfModifier,type, onBack = onBack, onSend = { _email, retryFunc ->
                SelfSDK.logDebug("onSend email code: $_email")
                email = _email

                emailFlowScope.launch(Dispatchers.IO) {
                    // Runs on IO, and its callback switches to Main because navigation and toasts
                    // must run on the main thread.
                    sendEmailCodeRequest(account(), _email) { exception ->
                        emailFlowScope.launch(Dispatchers.Main) {
                            if (exception == null) {
                                canSendEmail = true
                                // A sent code clears the failure count before moving to code
                                // entry.
                                attemptState.intValue = 0
                                navController.navigate(emailRoute.emailEnterCode)
                            } else {
                                attemptState.intValue += 1
                                Toast.makeText(
                                    context, exception.message, Toast.LENGTH_SHORT
                                ).show()
                                retryFunc()
                            }
                        }
                    }
                }
            })
            // Passed false, so this handler does not intercept system back and the default back
            // handling applies.
            BackHandler(false, onBack = onBack)
            // When this destination leaves composition, the failure count goes back to zero.
            DisposableEffect(lifecycleOwner) {
                onDispose {
                    canSendEmail = false
                    attemptState.intValue = 0
                }
            }
        }
        composable(emailRoute.emailEnterCode) {
            // Stays null until the first rejected code, so the screen is shown no remaining count
            // at first.
            val attempt = remember { mutableStateOf<Int?>(null)}
            val context = LocalContext.current
            ThemeBackground.set(
                selfModifier, color = selfModifier.color.backgroundPrimary
            )
            EmailEnterCode(
                selfModifier,
                type,
                remainingAttempt = attempt.value,
                onBack = remember(navController) { { navController.popBackStack() } },
                onVerifyCode = remember(account, navController, emailRoute, context, startRoute, onFinish) {
                {
                        code ->
                    SelfSDK.logDebug("onVerifyCode")
                    // Without a stored address the tap is ignored and no request is sent.
                    if(!email.isNullOrEmpty()) {
                        emailFlowScope.launch(Dispatchers.IO) {
                            try {
                                // The attempts value from the server is not used here; the count
                                // is kept locally. Trace: first rejection null→3→2, second →1,
                                // third →0, which navigates to the failure screen and still shows
                                // the toast.
                                val cb: (Exception?, Int) -> Unit = { exc: Exception?, attempts: Int ->
                                    if(exc != null)  {
                                        // Without a count yet, the user starts with three attempts
                                        if(attempt.value == null)
                                            attempt.value = 3
                                        attempt.value = attempt.value?.let { it - 1 }
                                        if(attempt.value == 0) {
                                            emailFlowScope.launch(Dispatchers.Main) {
                                                navController.navigate(emailRoute.emailFailed)
                                            }
                                        }
                                        emailFlowScope.launch(Dispatchers.Main) {
                                            Toast.makeText(
                                                context,
                                                exc.message,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }


                                    }
                                    else
                                        emailFlowScope.launch(Dispatchers.Main) {
                                            // Popping inclusively to the intro removes every
                                            // screen of the flow before reporting success.
                                            navController.popBackStack(
                                                startRoute,
                                                true
                                            )
                                            onFinish(true, null)
                                        }
                                }
                                // email is a file-level var, so it is read again here after the
                                // check above.
                                sendEmailVerificationRequest(
                                    account(), email!!, code, cb
                                )
                            } catch (e: SelfException) {
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(
                                        context, "Can't verify email", Toast.LENGTH_SHORT
                                    ).show()
                                    onFinish(false, e)
                                }
                            }
                        }
                    }
                }
            },
                onResend = remember(account, context) { {
                    // Resend reuses the stored address, and only a failure is shown; a successful
                    // resend gives no feedback.
                    if(!email.isNullOrEmpty())
                    {
                        emailFlowScope.launch(Dispatchers.IO) {
                            sendEmailCodeRequest(account(), email!!) { exception ->
                                if (exception != null) {
                                    emailFlowScope.launch(Dispatchers.Main) {
                                        Toast.makeText(
                                            context, exception.message, Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                } },
                onFailed = remember(navController, emailRoute) {
                    { navController.navigate(emailRoute.emailFailed) }
                })
        }
        composable(emailRoute.emailFailed) {
            ThemeBackground.set(
                selfModifier, color = selfModifier.color.backgroundPrimary
            )
            // This action and onFailedReset below do the same thing: each pops the whole flow and
            // reports a SelfException.
            val onFailure = remember(navController, startRoute, onFinish) {
                {
                    navController.popBackStack(
                        startRoute, true
                    )
                    onFinish(false, SelfException("email verification failed"))
                }
            }
            val onFailedReset = remember(navController, startRoute, onFinish) {
                {
                    navController.popBackStack(
                        startRoute, true
                    )
                    onFinish(false, SelfException("email verification failed"))
                }
            }
            EmailFailed(
                selfModifier,
                type,
                onBack = onFailure,
                onFailure = onFailedReset
            )
        }
    }
}



/**
 * Sends nothing for an address the account already holds. Otherwise it registers a listener for
 * this request's id and then sends, so the listener is in place before any reply can arrive.
 */
private suspend fun sendEmailCodeRequest(
    account: Account, email: String, callback: (Exception?) -> Unit
) {
    SelfSDK.logDebug("Email: $email")
    val existingEmails = account.credentialsByType().asSequence().filter {
        it.types.contains("EmailCredential")
    }.flatMap { it.credentials }.flatMap {
        it.claims()
    }.filter {
        it.subject() == "emailAddress"
    }.map { it.value() }.toList()

    if (existingEmails.contains(email)) {
        callback(InvalidParameterException("this email address exists"))
        return
    }

    // The address travels as UTF-8 bytes tagged text/plain under the emailAddress key.
    val dataObj = DataObject.Builder().setData(email.encodeToByteArray())
        .setContentType("text/plain").build()

    val map = mapOf("emailAddress" to dataObj)

    val req = SecurityCodeRequest.Builder().setType("EmailCredential").setProofs(map).build()
    account.addResponseListenerForRequest(req.id()) { response ->
        val className = response.javaClass.name
        val status = (response as? SecurityCodeResponse)?.status()?.name
        SelfSDK.logDebug("emailFlow code response: $className status:${status}")
        // Any reply other than an accepted SecurityCodeResponse, including a different response
        // class, is reported as the same generic failure.
        if (response is SecurityCodeResponse && response.status() == ResponseStatus.accepted) {
            callback(null)
        } else {
            callback(Exception("can not verify"))
        }
    }

    try {
        account.send(req)
        SelfSDK.logDebug("[account ${account.hashCode()}] emailFlow sent email code trackId:${req.id()}")
    } catch (e: Exception) {
        SelfSDK.logDebug(e.stackTraceToString())
        callback(e)
    }
}

/**
 * Sends the address and code together as proofs, and the callback's Int carries the remaining
 * attempts reported by the server.
 */
private suspend fun sendEmailVerificationRequest(
    account: Account,
    email: String,
    code: String,
    callback: (Exception?, Int) -> Unit
) {
    SelfSDK.logDebug("Email: $email")

    val dataObjEmail = DataObject.Builder().setData(email.encodeToByteArray())
        .setContentType("text/plain").build()
    val dataObjCode = DataObject.Builder().setData(code.encodeToByteArray())
        .setContentType("text/plain").build()

    val map = mapOf(
        "emailAddress" to dataObjEmail, "securityCode" to dataObjCode
    )

    val req =
        VerificationRequest.Builder().setTypes(listOf("EmailCredential")).setProofs(map).build()
    account.addResponseListenerForRequest(req.id()) { response ->
        if (response is VerificationResponse) {
            SelfSDK.logDebug("emailFlow received response: ${response.status()} - ${response.properties()}")
            if(response.status() == ResponseStatus.accepted) {
                callback(null, 0)
            }
            else {
                // The property must be a string or absent, or the cast throws. "2" gives 2, while
                // a missing or non-numeric value gives 0.
                val remainingAttempts = response.properties()["remaining_attempts"] as String?
                val remainingAttemptsInt = remainingAttempts?.toIntOrNull() ?: 0
                callback(Exception("can not verify"), remainingAttemptsInt)
            }

        }

    }

    try {
        account.send(req)
        SelfSDK.logDebug("[account ${account.hashCode()}] emailFlow sent email verification trackId:${req.id()}")
    } catch (e: Exception) {
        SelfSDK.logDebug(e.stackTraceToString())
        // A failed send reports 3 as the remaining attempts.
        callback(e, 3)
    }
}
