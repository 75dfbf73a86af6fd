// Stand-in of the native SDK: the account's own store, one file encrypted with the storage key (AES-256-GCM).
package com.taldavex.selfsdk.kmp.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** What an account keeps; keys and values are hex. */
@Serializable
internal class StoreData(
    val keys: MutableMap<String, String> = mutableMapOf(), // signing public key -> private seed
    val exchangeKeys: MutableMap<String, String> = mutableMapOf(), // exchange public key -> private key
    val credentials: MutableList<String> = mutableListOf(), // encoded verifiable credentials
    val inboxes: MutableList<String> = mutableListOf(),
    val groups: MutableMap<String, List<String>> = mutableMapOf(), // group -> its members
    val tokens: MutableMap<String, String> = mutableMapOf(), // address -> token value stored for it
)

/** The store file at [path] (none for ":memory:"); a key that can't open it makes the constructor throw. */
internal class Store(private val path: String?, storageKey: ByteArray) {
    private val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(storageKey), "AES")
    private val data: StoreData = path?.let(::File)?.takeIf { it.exists() }?.readBytes()?.let { bytes ->
        Json.decodeFromString(StoreData.serializer(), cipher(Cipher.DECRYPT_MODE, bytes.copyOf(12)).doFinal(bytes, 12, bytes.size - 12).decodeToString())
    } ?: StoreData()

    private fun cipher(mode: Int, nonce: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, nonce)) }

    @Synchronized
    fun <T> read(block: StoreData.() -> T): T = data.block()

    /** Changes the data and writes the file anew. */
    @Synchronized
    fun <T> update(block: StoreData.() -> T): T = data.block().also {
        val file = path?.let(::File) ?: return@also
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        file.parentFile?.mkdirs()
        file.writeBytes(nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(Json.encodeToString(StoreData.serializer(), data).encodeToByteArray()))
    }
}
