// Stand-in of the native SDK: exchange (encryption) public keys.
package com.taldavex.selfsdk.kmp.keypair.exchange

class PublicKey internal constructor(internal val raw: ByteArray) {
    fun encodeHex(): String = raw.toHexString()

    companion object {
        fun decodeHex(hex: String): PublicKey = PublicKey(hex.hexToByteArray())
    }
}
