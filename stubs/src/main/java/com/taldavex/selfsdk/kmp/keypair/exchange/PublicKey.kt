// Stand-in of the native SDK: exchange (encryption) public keys.
package com.taldavex.selfsdk.kmp.keypair.exchange

class PublicKey internal constructor(internal val raw: ByteArray) {
    fun encodeHex(): String = raw.toHexString()
    override fun equals(other: Any?) = other is PublicKey && other.raw.contentEquals(raw)
    override fun hashCode() = raw.contentHashCode()
    override fun toString() = encodeHex()

    companion object {
        fun decodeHex(hex: String): PublicKey = PublicKey(hex.hexToByteArray())
    }
}
