/*
 * Robolectric tests of the email flow started from FlowTest's home screen, sharing one account
 * registered on first use. The first test reads the real code from MailOutbox, checks that one
 * EmailCredential claim for the address is stored, and checks that sending the same address again
 * is refused with a toast. The second checks that three wrong codes reach the failed screen. The
 * third checks that Back on the address screen returns to the intro and Back on the intro ends the
 * flow.
 */
package com.taldavex.sdk.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.taldavex.common.exception.SelfException
import com.taldavex.selfsdk.kmp.network.MailOutbox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmailFlowTest : FlowTest() {
    companion object {
        val shared by lazy { registeredAccount() }
    }

    override val account get() = shared

    private fun send(address: String) {
        click("email")
        click("Start")
        compose.onNodeWithContentDescription("Email address").performTextInput(address)
        click("Send the code")
    }

    @Test
    fun theCodeFromTheMailVerifiesTheAddressWhichCannotBeSentAgain() {
        send("ann@example.com")
        waitFor("Enter the code")
        compose.onNodeWithContentDescription("Code").performTextInput(MailOutbox.code("ann@example.com")!!)
        click("Verify")
        // Waits until home's button text is visible and onFinish has reported, since the finished
        // flow pops back to home.
        waitFor("document?type=idcard") { finished.isNotEmpty() }
        assertEquals(listOf<Pair<Boolean, Exception?>>(true to null), finished)
        // Collects emailAddress claims from every EmailCredential group; exactly one value means
        // the address was stored once.
        val addresses = account.credentialsByType().filter { "EmailCredential" in it.types }
            .flatMap { it.credentials }.flatMap { it.claims() }.filter { it.subject() == "emailAddress" }.map { it.value() }
        assertEquals(listOf("ann@example.com"), addresses)

        send("ann@example.com")
        // The refusal shows as a toast while the address screen stays. The next two checks confirm
        // that the code screen never opens and that onFinish is not called again.
        waitFor("Enter your email address") { ShadowToast.getTextOfLatestToast() == "this email address exists" }
        compose.onNodeWithText("Enter the code").assertDoesNotExist()
        assertEquals(1, finished.size)
    }

    @Test
    fun threeWrongCodesShowTheFailedScreenWhichEndsTheFlow() {
        send("bob@example.com")
        waitFor("Enter the code")
        compose.onNodeWithContentDescription("Code").performTextInput("000000")
        // The same wrong code is submitted each time; the count drops from 2 to 1 and the third
        // miss opens the failed screen.
        listOf("Attempts left: 2", "Attempts left: 1", "Email verification failed").forEach {
            click("Verify")
            waitFor(it)
        }
        click("Close")
        compose.onNodeWithText("email").assertExists()
        assertEquals(false, finished.single().first)
        // A failure after wrong codes reports a SelfException rather than null.
        assertTrue(finished.single().second is SelfException)
    }

    @Test
    fun theFlowStartsOnTheIntroWhoseBackEndsIt() {
        click("email")
        click("Start")
        click("Back")
        compose.onNodeWithText("Verify your email address").assertExists()
        assertTrue(finished.isEmpty())
        click("Back")
        compose.onNodeWithText("email").assertExists()
        assertEquals(listOf<Pair<Boolean, Exception?>>(false to null), finished)
    }
}
