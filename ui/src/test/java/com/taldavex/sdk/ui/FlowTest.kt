package com.taldavex.sdk.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.taldavex.common.Environment
import com.taldavex.kmp.PreferenceManager
import com.taldavex.kmp.models.Account
import com.taldavex.kmp.models.Credential
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config

/** An app's ComponentActivity whose NavHost holds a home screen (a button per flow route) and the public start. */
@Config(qualifiers = "w411dp-h891dp")
abstract class FlowTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule(ComponentActivity::class.java)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** What the flows reported through onFinish. */
    val finished = mutableListOf<Pair<Boolean, Exception?>>()

    abstract val account: Account

    @Before
    fun showHome() = compose.setContent {
        val navController = rememberNavController()
        NavHost(navController, startDestination = "home") {
            composable("home") {
                Column {
                    listOf("email", "document?type=passport", "document?type=idcard").forEach { route ->
                        Button(onClick = { navController.navigate(route) }) { Text(route) }
                    }
                }
            }
            addVerificationFlows(navController, { account }, { ok, e -> finished += ok to e })
        }
    }

    fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /** Waits (looking nodes up, so the main looper runs) until [text] shows and [also] holds. */
    fun waitFor(text: String, also: () -> Boolean = { true }) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() && also()
    }
}

/** A new Account on the stand-in network, registered with the liveness credentials of a selfie. */
fun registeredAccount(): Account = runBlocking {
    val root = Files.createTempDirectory("ui-test").toString()
    val account = Account(PreferenceManager(root), Environment.production, false, "$root/storage")
    val selfie = Random.nextBytes(64)
    // Until the account is connected to the application the liveness request fails or comes back empty.
    val end = System.currentTimeMillis() + 60_000
    var credentials: List<Credential> = emptyList()
    while (credentials.isEmpty()) {
        check(System.currentTimeMillis() < end) { "the account did not connect to the application" }
        credentials = runCatching { account.verifySelfieImage(selfie, emptyMap()) }.getOrNull().orEmpty()
        if (credentials.isEmpty()) delay(200)
    }
    check(account.register(selfie, credentials) == true)
    account
}
