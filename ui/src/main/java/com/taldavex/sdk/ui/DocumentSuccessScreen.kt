/*
 * Shows the completed destination of the add-document flow and ends the flow as a success. Both of
 * its actions pop the back stack through startRoute, inclusive, and then report true with no
 * exception to onFinish. verify reaches this screen with the rest of the flow already popped, so
 * this pop leaves nothing of the flow on the stack.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController

import com.taldavex.ui.document.DocumentSuccess
import com.taldavex.ui.theme.SelfModifier

internal class DocumentSuccessScreen(

    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val startRoute: String,
    private val onFinish: (Boolean, Exception?) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Exit and finish act the same: pop back to and including startRoute, then report success
        // with no exception.
        DocumentSuccess(
            selfModifier,
            onExit = {
                navController.popBackStack(startRoute, inclusive = true)
                onFinish(true, null)
            },
            onFinish = {
                navController.popBackStack(startRoute, inclusive = true)
                onFinish(true, null)
            }
        )
    }
}
