// Stand-in of the native SDK: platform attestations and push registrations.
package com.taldavex.selfsdk.kmp.platform

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

/** What an account answers to an integrity check: a device attestation, or CONTINUE for none. */
class Attestation private constructor(internal val kind: String, internal val applicationAddress: PublicKey?, internal val token: ByteArray) {
    companion object {
        val CONTINUE = Attestation("continue", null, ByteArray(0))
        fun playIntegrity(applicationAddress: PublicKey, token: ByteArray) = Attestation("playIntegrity", applicationAddress, token)
        fun deviceCheck(applicationAddress: PublicKey, token: ByteArray) = Attestation("deviceCheck", applicationAddress, token)
    }
}

/** A device's push registration for an application. */
class Push private constructor(internal val kind: String, internal val applicationKey: PublicKey, internal val token: String) {
    companion object {
        fun fcm(applicationKey: PublicKey, token: String) = Push("fcm", applicationKey, token)
        fun apns(applicationKey: PublicKey, token: String) = Push("apns", applicationKey, token)
    }
}
