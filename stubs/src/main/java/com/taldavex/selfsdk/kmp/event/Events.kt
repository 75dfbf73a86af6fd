// Stand-in of the native SDK: the events an account delivers and the anonymous (QR) message.
package com.taldavex.selfsdk.kmp.event

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import com.taldavex.selfsdk.kmp.crypto.json
import com.taldavex.selfsdk.kmp.crypto.stringArray
import com.taldavex.selfsdk.kmp.crypto.strings
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Content
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

enum class Flag { TARGET_SANDBOX }

class FlagSet(vararg flags: Flag) {
    private val flags = flags.toSet()
    fun has(flag: Flag): Boolean = flag in flags
    internal fun names() = flags.map { it.name }
}

enum class QrEncoding { SVG }

/** A content sent without a sender, e.g. through a QR code. */
class AnonymousMessage private constructor(private val content: Content, private var flags: FlagSet) {
    fun content(): Content = content
    fun flags(): FlagSet = flags
    fun setFlags(flags: FlagSet) { this.flags = flags }

    internal fun encodeBytes(): ByteArray = buildJsonObject {
        put("content", content.toJson()); put("flags", stringArray(flags.names()))
    }.toString().encodeToByteArray()

    /** The SVG of a QR code (byte mode, ISO-8859-1) holding [encodeBytes]: one square per dark module, 4 modules of quiet zone. */
    fun encodeQR(encoding: QrEncoding): ByteArray {
        val text = String(encodeBytes(), Charsets.ISO_8859_1)
        val matrix = Encoder.encode(text, ErrorCorrectionLevel.L, mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1")).matrix
        val size = matrix.width + 8
        val svg = StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $size $size\" shape-rendering=\"crispEdges\">")
        svg.append("<rect width=\"$size\" height=\"$size\" fill=\"#ffffff\"/>")
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix.get(x, y).toInt() == 1) svg.append("<rect x=\"${x + 4}\" y=\"${y + 4}\" width=\"1\" height=\"1\" fill=\"#000000\"/>")
        }
        return svg.append("</svg>").toString().encodeToByteArray()
    }

    companion object {
        fun fromContent(content: Content) = AnonymousMessage(content, FlagSet())

        /** Reads the bytes a QR code holds (its text as ISO-8859-1). */
        fun decodeBytes(bytes: ByteArray): AnonymousMessage {
            val o = json.parseToJsonElement(bytes.decodeToString()).jsonObject
            return AnonymousMessage(Content.fromJson(o.getValue("content").jsonObject),
                FlagSet(*o.strings("flags").map { Flag.valueOf(it) }.toTypedArray()))
        }
    }
}

class Message internal constructor(
    private val fromAddress: PublicKey, private val toAddress: PublicKey, private val id: ByteArray, private val content: Content,
) {
    fun fromAddress() = fromAddress
    fun toAddress() = toAddress
    fun id() = id
    fun content() = content
}

/** An invitation into a group; welcome() holds the group address's raw bytes. */
class Welcome internal constructor(private val fromAddress: PublicKey, private val toAddress: PublicKey, private val welcome: ByteArray) {
    fun fromAddress() = fromAddress
    fun toAddress() = toAddress
    fun welcome() = welcome
}

class Commit internal constructor(private val fromAddress: PublicKey) {
    fun fromAddress() = fromAddress
}

class Proposal internal constructor(private val fromAddress: PublicKey) {
    fun fromAddress() = fromAddress
}

class Reference internal constructor(private val id: ByteArray) {
    fun id() = id
}

class Integrity internal constructor(private val requestHash: ByteArray) {
    fun requestHash() = requestHash
}

class KeyPackage internal constructor(fromAddress: PublicKey, toAddress: PublicKey) :
    com.taldavex.selfsdk.kmp.crypto.KeyPackage(fromAddress, toAddress)
