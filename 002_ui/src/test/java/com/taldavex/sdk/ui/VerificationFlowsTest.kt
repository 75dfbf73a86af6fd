package com.taldavex.sdk.ui

import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerificationFlowsTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule(ComponentActivity::class.java)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun backOnTheAddressScreenEndsTheEmailFlow() {
        val finished = mutableListOf<Pair<Boolean, Exception?>>()
        compose.setContent {
            val navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { Button(onClick = { navController.navigate("email") }) { Text("Verify my email") } }
                addVerificationFlows(navController, account = { error("no request is sent") }, onFinish = { ok, e -> finished += ok to e })
            }
        }
        compose.onNodeWithText("Verify my email").performClick()
        compose.onNodeWithText("Enter your email address").assertExists()
        compose.onNodeWithText("Back").performClick()
        compose.waitForIdle()
        assertEquals(listOf<Pair<Boolean, Exception?>>(false to null), finished)
        compose.onNodeWithText("Verify my email").assertExists()
    }
}
