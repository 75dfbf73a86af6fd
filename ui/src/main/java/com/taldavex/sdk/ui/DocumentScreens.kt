/*
 * Draws the capture steps of the document flow: the selfie, the passport's MRZ from the camera or
 * typed in, the passport chip read, and the ID card pictures. When the camera gives nothing or the
 * input cannot be parsed, a screen shows a short toast and stays put; otherwise it hands the
 * result on through its callback. The passport screens share the flow's file-level mrzInfo and
 * passport. Entering the MRZ sets mrzInfo, and the chip read uses it to build the access string,
 * then replaces it with the chip's own MRZ and stores the data groups.
 */
package com.taldavex.sdk.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.taldavex.devices.Camera
import com.taldavex.devices.Frame
import com.taldavex.devices.PassportChip
import com.taldavex.devices.TextRecognition
import com.taldavex.sdk.utils.ImageUtil
import com.taldavex.sdk.utils.toByteArray
import com.taldavex.ui.component.SelfScreen
import com.taldavex.ui.component.SelfTextField
import com.taldavex.ui.theme.SelfModifier
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo

/**
 * A short message that the screens here use for failed captures and rejected input.
 */
private fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/**
 * BitmapFactory returns null when the bytes do not decode as an image, so callers get null for an
 * unreadable frame.
 */
private fun Frame.bitmap(): Bitmap? = BitmapFactory.decodeByteArray(image, 0, image.size)

/** Takes the selfie: [onCaptured] gets its image and the camera frame. */
@Composable
internal fun LivenessCheckScreen(
    self: SelfModifier,
    fromLoginFlow: Boolean,
    onCaptured: (image: ByteArray, frame: Frame) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    SelfScreen(self, "Liveness check") {
        Text("Look into the camera.")
        // A null capture only shows a toast; the screen stays so the user can try again.
        Button(onClick = {
            val frame = Camera.capture()
            if (frame == null) toast(context, "The camera gave no picture") else onCaptured(frame.image, frame)
        }) { Text("Take the selfie") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

/**
 * Captures the photo page and reads its MRZ; then [onCaptured] (the MRZ text, the MRZ, the picture) reads the
 * chip, or [onMRZEntered] takes the MRZ alone on to the chip. [onEnterMRZ]: the user types the MRZ instead.
 */
@Composable
internal fun PassportMRZReadingScreen(
    self: SelfModifier,
    onCaptured: (text: String, info: MRZInfo, image: Bitmap?) -> Unit,
    onMRZEntered: (MRZInfo) -> Unit,
    onEnterMRZ: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Holds the frame and its parsed MRZ between the capture and the user's choice. While it is
    // null the capture button shows; once set, the two choices below replace it.
    var read by remember { mutableStateOf<Pair<Frame, MRZInfo>?>(null) }
    SelfScreen(self, "Passport photo page") {
        val captured = read
        if (captured == null) {
            Text("Hold your passport's photo page in front of the camera.")
            // The MRZInfo constructor throws on text that is not a valid MRZ; runCatching turns
            // that into null, so a bad read shows a toast instead of crashing.
            Button(onClick = {
                val frame = Camera.capture()
                val info = frame?.let { runCatching { MRZInfo(TextRecognition.read(it)) }.getOrNull() }
                if (frame == null || info == null) toast(context, "No MRZ found") else read = frame to info
            }) { Text("Capture the MRZ") }
        } else {
            val (frame, info) = captured
            Text(info.toString())
            // The frame's text is recognised again here rather than kept from the capture, and the
            // picture is null if the frame does not decode.
            Button(onClick = { onCaptured(TextRecognition.read(frame), info, frame.bitmap()) }) { Text("Read the chip") }
            TextButton(onClick = { onMRZEntered(info) }) { Text("Use the MRZ only") }
        }
        TextButton(onClick = onEnterMRZ) { Text("Type the MRZ") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

/** The MRZ's document number and dates typed in (prefilled from the MRZ read, if any); they become `mrzInfo`. */
@Composable
internal fun PassportEnterMRZScreen(self: SelfModifier, onBack: () -> Unit, onEntered: () -> Unit) {
    val context = LocalContext.current
    // remember reads mrzInfo only at the first composition, so the fields start from an earlier
    // MRZ and later edits stay local until Continue.
    var number by remember { mutableStateOf(mrzInfo?.documentNumber ?: "") }
    var birth by remember { mutableStateOf(mrzInfo?.dateOfBirth ?: "") }
    var expiry by remember { mutableStateOf(mrzInfo?.dateOfExpiry ?: "") }
    SelfScreen(self, "Enter your passport's details") {
        // The number is trimmed and upper-cased as it is typed, matching the upper-case letters of
        // an MRZ; the dates are only trimmed.
        SelfTextField("Document number", number, { number = it.trim().uppercase() })
        SelfTextField("Date of birth (YYMMDD)", birth, { birth = it.trim() })
        SelfTextField("Date of expiry (YYMMDD)", expiry, { expiry = it.trim() })
        Button(onClick = {
            runCatching {
                // Only the number and the two dates come from the user; the other fields are MRZ
                // filler or empty, since the chip access string uses only these three.
                // createTD3MRZInfo throws on malformed values, which the failure branch reports.
                MRZInfo.createTD3MRZInfo("P", "<<<", "", "", number, "<<<", birth, Gender.UNSPECIFIED, expiry, "")
            }.onSuccess {
                mrzInfo = it
                onEntered()
            }.onFailure { toast(context, "Check the document number and the dates") }
        }) { Text("Continue") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

/** Reads the chip with the key of `mrzInfo`; sets `passport` and, from the chip's data group 1, `mrzInfo`. */
@Composable
internal fun PassportNFCScanScreen(self: SelfModifier, onBack: () -> Unit, onRead: () -> Unit) {
    val context = LocalContext.current
    SelfScreen(self, "Read your passport's chip") {
        Text("Hold your phone against your passport.")
        Button(onClick = {
            val info = mrzInfo
            val dataGroups = info?.let {
                // The access string is the number padded to nine characters with '<' and each
                // field followed by its check digit. For number L898902C, birth 690806 and expiry
                // 940623 it is L898902C<3, then 6908061, then 9406236. A number longer than nine
                // characters is not shortened.
                val number = it.documentNumber.padEnd(9, '<')
                PassportChip.read(
                    number + MRZInfo.checkDigit(number) + it.dateOfBirth + MRZInfo.checkDigit(it.dateOfBirth) +
                        it.dateOfExpiry + MRZInfo.checkDigit(it.dateOfExpiry)
                )
            }
            if (dataGroups == null) {
                // Reached at least when no mrzInfo was set; the screen stays so the user can go
                // back and correct the MRZ.
                toast(context, "The chip could not be read with this MRZ")
            } else {
                passport = dataGroups
                // Data group 1 holds the MRZ as stored on the chip, so it replaces the typed or
                // scanned one when present; without that entry the MRZ used for the access string
                // stays.
                mrzInfo = dataGroups["datagroup1"]?.let { DG1File(it.inputStream()).mrzInfo } ?: info
                onRead()
            }
        }) { Text("Read the chip") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

/**
 * Only explains the two captures; onStart leads to the front capture in the flow's graph.
 */
@Composable
internal fun IdCardCaptureIntro(self: SelfModifier, onBack: () -> Unit, onStart: () -> Unit) {
    SelfScreen(self, "Your ID card") {
        Text("Take a picture of the front of your ID card, then of its back.")
        Button(onClick = onStart) { Text("Start the capture") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

/** Takes a picture with the camera: [onCaptured] gets it reduced, as JPEG. */
@Composable
internal fun IdCardCaptureScreen(
    self: SelfModifier,
    title: String,
    action: String,
    onBack: () -> Unit,
    onCaptured: (ByteArray) -> Unit,
) {
    val context = LocalContext.current
    SelfScreen(self, title) {
        Button(onClick = {
            val image = Camera.capture()?.bitmap()
            if (image == null) toast(context, "The camera gave no picture")
            else onCaptured(ImageUtil.reduceImageSize(image).toByteArray())
        }) { Text(action) }
        TextButton(onClick = onBack) { Text("Back") }
    }
}
