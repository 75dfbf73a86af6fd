// Stand-in of the native SDK: signing keys (Ed25519 from the JDK, raw 32-byte keys).
package com.taldavex.selfsdk.kmp.keypair.signing

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap

enum class AddressType { KEY, GROUP }

/** Signs data with the private key of the given public key (the account's keychain provides it). */
internal typealias Signer = (PublicKey, ByteArray) -> ByteArray

class PublicKey internal constructor(internal val raw: ByteArray) {
    fun encodeHex(): String = raw.toHexString()

    fun type(): AddressType = if (encodeHex() in groups) AddressType.GROUP else AddressType.KEY

    internal fun verify(data: ByteArray, signature: ByteArray): Boolean = try {
        val key = KeyFactory.getInstance("Ed25519", "SunEC").generatePublic(X509EncodedKeySpec(X509_PREFIX + raw))
        Signature.getInstance("Ed25519", "SunEC").run { initVerify(key); update(data); verify(signature) }
    } catch (e: Exception) {
        false
    }

    override fun equals(other: Any?) = other is PublicKey && other.raw.contentEquals(raw)
    override fun hashCode() = raw.contentHashCode()
    override fun toString() = encodeHex()

    companion object {
        private val X509_PREFIX = "302a300506032b6570032100".hexToByteArray()

        /** Hex addresses of the groups the network made; their type() is GROUP. */
        internal val groups: MutableSet<String> = ConcurrentHashMap.newKeySet()

        fun decodeHex(hex: String): PublicKey {
            val raw = hex.hexToByteArray()
            require(raw.size == 32) { "a public key has 32 bytes, not ${raw.size}" }
            return PublicKey(raw)
        }
    }
}

/** An Ed25519 key pair; privateBytes is the 32-byte seed. */
internal class KeyPair private constructor(val publicKey: PublicKey, val privateBytes: ByteArray) {
    fun sign(data: ByteArray): ByteArray {
        val key = KeyFactory.getInstance("Ed25519", "SunEC")
            .generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, privateBytes))
        return Signature.getInstance("Ed25519", "SunEC").run { initSign(key); update(data); sign() }
    }

    companion object {
        private val random = SecureRandom()

        fun generate(): KeyPair = fromSeed(ByteArray(32).also { random.nextBytes(it) })

        fun fromPrivate(privateBytes: ByteArray): KeyPair = fromSeed(privateBytes)

        /** The JDK derives the public key from the 32 bytes its generator draws: feed it the seed. */
        fun fromSeed(seed: ByteArray): KeyPair {
            require(seed.size == 32) { "an Ed25519 seed has 32 bytes" }
            val generator = java.security.KeyPairGenerator.getInstance("Ed25519", "SunEC")
            generator.initialize(NamedParameterSpec.ED25519, object : SecureRandom() {
                override fun nextBytes(bytes: ByteArray) { seed.copyInto(bytes) }
            })
            val encoded = generator.generateKeyPair().public.encoded
            return KeyPair(PublicKey(encoded.copyOfRange(encoded.size - 32, encoded.size)), seed.copyOf())
        }
    }
}
