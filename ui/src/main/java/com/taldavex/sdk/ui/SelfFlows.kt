package com.taldavex.sdk.ui

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import com.taldavex.kmp.models.Account
import com.taldavex.ui.theme.SelfModifier

/**
 * Adds the email verification flow and the document verification flow to an app's NavHost.
 *
 * Open them with `navController.navigate(emailRoute)`, `navController.navigate("$documentRoute?type=passport")`
 * (passport) or `navController.navigate("$documentRoute?type=idcard")` (any other type: an ID card, front and back).
 * A flow pops itself when it ends and then calls [onFinish]: (true, null) when the verification was accepted,
 * (false, the error or null) otherwise.
 */
fun NavGraphBuilder.addVerificationFlows(
    navController: NavController,
    account: () -> Account,
    onFinish: (Boolean, Exception?) -> Unit,
    selfModifier: SelfModifier = SelfModifier(),
    emailRoute: String = "email",
    documentRoute: String = "document",
) {
    addEmailRoute(navController, emailRoute, selfModifier, account, onFinish)
    addDocumentRoute(navController, documentRoute, selfModifier, account, onFinish)
}
