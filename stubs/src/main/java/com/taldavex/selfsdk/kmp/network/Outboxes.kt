// Stand-in of the network's outgoing channels: the push outbox (with its X25519 sealing) and the mail and SMS outboxes.
package com.taldavex.selfsdk.kmp.network

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The pushes the network would hand to the devices: each sealed payload for the exchange key [Entry.forAddress]. */
object PushOutbox {
    class Entry(val deviceToken: String, val forAddress: String, val payload: String)

    private val entries = CopyOnWriteArrayList<Entry>()
    internal fun add(entry: Entry) = entries.add(entry)

    /** The pushes for a device token, oldest first. */
    fun entries(deviceToken: String): List<Entry> = entries.filter { it.deviceToken == deviceToken }
}

/** Codes the application sent, by address (email address or phone number); each is logged too. */
open class CodeOutbox internal constructor(private val name: String) {
    private val codes = ConcurrentHashMap<String, String>()

    fun code(address: String): String? = codes[address]

    internal fun send(address: String, code: String) {
        codes[address] = code
        Network.log.info("$name to $address: your code is $code")
    }
}

object MailOutbox : CodeOutbox("mail")

object SmsOutbox : CodeOutbox("SMS")

/** Seals data for a raw X25519 public key: ephemeral key, ECDH, SHA-256 of the secret as the AES-GCM key. */
internal object PushCrypto {
    private val x509 = "302a300506032b656e032100".hexToByteArray()
    private val pkcs8 = "302e020100300506032b656e04220420".hexToByteArray()
    private val random = SecureRandom()

    /** A new key pair as (raw public, raw private). */
    fun generate(): Pair<ByteArray, ByteArray> {
        val pair = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair()
        return pair.public.encoded.takeLast(32).toByteArray() to pair.private.encoded.takeLast(32).toByteArray()
    }

    fun seal(forKey: ByteArray, plain: ByteArray): String {
        val (public, private) = generate()
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        return Base64.getEncoder().encodeToString(public + nonce + cipher(Cipher.ENCRYPT_MODE, secret(private, forKey), nonce).doFinal(plain))
    }

    fun open(private: ByteArray, payload: String): ByteArray {
        val bytes = Base64.getDecoder().decode(payload)
        return cipher(Cipher.DECRYPT_MODE, secret(private, bytes.copyOf(32)), bytes.copyOfRange(32, 44)).doFinal(bytes, 44, bytes.size - 44)
    }

    private fun secret(private: ByteArray, public: ByteArray): ByteArray {
        val factory = KeyFactory.getInstance("X25519", "SunEC")
        return KeyAgreement.getInstance("X25519", "SunEC").run {
            init(factory.generatePrivate(PKCS8EncodedKeySpec(pkcs8 + private)))
            doPhase(factory.generatePublic(X509EncodedKeySpec(x509 + public)), true)
            MessageDigest.getInstance("SHA-256").digest(generateSecret())
        }
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
}
