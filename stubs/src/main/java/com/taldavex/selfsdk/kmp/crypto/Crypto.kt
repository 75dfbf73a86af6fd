// Stand-in of the native SDK: hashing, file encryption, key packages and the canonical JSON all signatures cover.
package com.taldavex.selfsdk.kmp.crypto

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import kotlinx.serialization.json.*
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Hash {
    fun sha3(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA3-256").digest(data)
}

/** AES-256-GCM over files; the key material handed out is the 7-byte nonce followed by the 32-byte key. */
object AEAD {
    private val random = SecureRandom()

    fun encryptFile(inPath: String, outPath: String): ByteArray {
        val nonceAndKey = ByteArray(7 + 32).also { random.nextBytes(it) }
        crypt(Cipher.ENCRYPT_MODE, inPath, outPath, nonceAndKey)
        return nonceAndKey
    }

    fun decryptFile(inPath: String, outPath: String, nonceAndKey: ByteArray) =
        crypt(Cipher.DECRYPT_MODE, inPath, outPath, nonceAndKey)

    private fun crypt(mode: Int, inPath: String, outPath: String, nonceAndKey: ByteArray) {
        require(nonceAndKey.size == 39) { "nonce and key must be 7 + 32 bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = nonceAndKey.copyOfRange(0, 7) + ByteArray(5)
        cipher.init(mode, SecretKeySpec(nonceAndKey.copyOfRange(7, 39), "AES"), GCMParameterSpec(128, iv))
        File(inPath).inputStream().use { input ->
            File(outPath).outputStream().use { output -> CipherInputStream(input, cipher).copyTo(output) }
        }
    }
}

/** An offer to join a connection: who offers it and at which address it is to be answered. */
open class KeyPackage internal constructor(private val fromAddress: PublicKey, private val toAddress: PublicKey) {
    fun fromAddress(): PublicKey = fromAddress
    fun toAddress(): PublicKey = toAddress

    internal fun toJson() = buildJsonObject {
        put("from", fromAddress.encodeHex()); put("to", toAddress.encodeHex())
    }

    internal companion object {
        fun fromJson(json: JsonObject) = KeyPackage(
            PublicKey.decodeHex(json.string("from")), PublicKey.decodeHex(json.string("to")))
    }
}

// ---- JSON helpers shared by the value packages ----

internal val json = Json { ignoreUnknownKeys = true }

internal fun JsonObject.string(name: String): String = getValue(name).jsonPrimitive.content
internal fun JsonObject.stringOrNull(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.strings(name: String): List<String> =
    (get(name) as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
internal fun JsonObject.objects(name: String): List<JsonObject> =
    (get(name) as? JsonArray)?.map { it.jsonObject } ?: emptyList()
internal fun JsonObject.long(name: String): Long = getValue(name).jsonPrimitive.long
internal fun stringArray(values: Iterable<String>) = JsonArray(values.map { JsonPrimitive(it) })

/** The bytes signatures are made over: the JSON with every object's keys sorted. */
internal fun canonicalBytes(element: JsonElement): ByteArray = canonical(element).toString().encodeToByteArray()

private fun canonical(element: JsonElement): JsonElement = when (element) {
    is JsonObject -> JsonObject(element.entries.sortedBy { it.key }.associate { it.key to canonical(it.value) })
    is JsonArray -> JsonArray(element.map { canonical(it) })
    else -> element
}

/** Kotlin values (strings, numbers, maps, arrays, lists, JSON) as JSON. */
internal fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is ByteArray -> JsonPrimitive(value.toHexString())
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJsonElement(it.value) })
    is Array<*> -> JsonArray(value.map { toJsonElement(it) })
    is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
    else -> JsonPrimitive(value.toString())
}
