/*
 * Robolectric tests that drive the document flow from FlowTest's home screen, with Camera loaded
 * with prepared frames and PassportChip with a DG1 built from one MRZ. Each test clicks through
 * the screens by their visible text and then checks the onFinish reports collected in finished.
 * The cases are a passport read through a captured MRZ, the MRZ-only path to the chip screen, a
 * typed MRZ that fails and is then cancelled, and an ID card captured front and back.
 */
package com.taldavex.sdk.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.taldavex.devices.Camera
import com.taldavex.devices.Frame
import com.taldavex.devices.PassportChip
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentFlowTest : FlowTest() {
    companion object {
        /**
         * lazy makes registration, which may poll for up to 60 seconds, run once for the whole
         * class and not once per test.
         */
        val shared by lazy { registeredAccount() }
        /**
         * The same MRZ is encoded into the chip's DG1 and, as text, into a camera frame; its
         * document number and dates are what the typed-MRZ test enters.
         */
        val mrz: MRZInfo = MRZInfo.createTD3MRZInfo("P", "NLD", "DE BRUIJN", "WILLEKE", "XA0000001", "NLD", "650310", Gender.FEMALE, "340101", "999999990")
    }

    override val account get() = shared

    /**
     * Every frame uses this blank 300 by 200 PNG.
     */
    private fun picture(): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Before
    fun loadPassport() = PassportChip.load(mapOf("datagroup1" to DG1File(mrz).encoded))

    private fun throughTheLivenessCheck(route: String) {
        click(route)
        click("Start the liveness check")
        click("Take the selfie")
    }

    @Test
    fun passportWithTheCapturedMrzIsVerified() {
        // Only the second frame carries the MRZ string, which matches the DG1 loaded on the chip.
        Camera.load(Frame(picture()), Frame(picture(), mrz.toString()))
        throughTheLivenessCheck("document?type=passport")
        click("Start the capture")
        click("Capture the MRZ")
        click("Read the chip")
        click("Read the chip")
        waitFor("Document verified")
        click("Done")
        // Exactly one report, accepted with no error.
        assertEquals(listOf<Pair<Boolean, Exception?>>(true to null), finished)
    }

    @Test
    fun theMrzAloneGoesOnToTheChip() {
        Camera.load(Frame(picture()), Frame(picture(), mrz.toString()))
        throughTheLivenessCheck("document?type=passport")
        click("Start the capture")
        click("Capture the MRZ")
        click("Use the MRZ only")
        compose.onNodeWithText("Read your passport's chip").assertExists()
    }

    @Test
    fun typedMrzWithoutAFrontImageFailsAndCancelOnTheIntroEndsTheFlow() {
        // Only one frame is loaded, because the photo page is typed rather than captured; the flow
        // then shows Retry instead of success.
        Camera.load(Frame(picture()))
        throughTheLivenessCheck("document?type=passport")
        click("Start the capture")
        click("Type the MRZ")
        compose.onNodeWithContentDescription("Document number").performTextInput("XA0000001")
        compose.onNodeWithContentDescription("Date of birth (YYMMDD)").performTextInput("650310")
        compose.onNodeWithContentDescription("Date of expiry (YYMMDD)").performTextInput("340101")
        click("Continue")
        click("Read the chip")
        waitFor("Retry")
        // Cancel on the retry screen leads to the failed screen, whose Close ends the flow with
        // (false, null). The flow is then reopened and cancelled on its intro, which reports
        // (false, null) again and returns to home.
        click("Cancel")
        click("Close")
        click("document?type=passport")
        click("Cancel")
        compose.onNodeWithText("email").assertExists()
        assertEquals(listOf<Pair<Boolean, Exception?>>(false to null, false to null), finished)
    }

    @Test
    fun idCardCapturesAreVerified() {
        // Three frames, one for each capture the test clicks through: selfie, front and back.
        Camera.load(Frame(picture()), Frame(picture()), Frame(picture()))
        throughTheLivenessCheck("document?type=idcard")
        click("Start the capture")
        click("Capture the front")
        click("Capture the back")
        waitFor("Document verified")
        click("Done")
        assertEquals(listOf<Pair<Boolean, Exception?>>(true to null), finished)
    }
}
