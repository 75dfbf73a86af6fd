package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.Platform
import com.taldavex.common.Utils
import com.taldavex.kmp.models.DiscoveryData
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.event.AnonymousMessage
import com.taldavex.selfsdk.kmp.event.Flag
import com.taldavex.selfsdk.kmp.event.Integrity
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.ContentSummary
import com.taldavex.selfsdk.kmp.message.ContentType
import com.taldavex.selfsdk.kmp.message.DiscoveryRequest
import com.taldavex.selfsdk.kmp.platform.Attestation
import kotlinx.serialization.json.Json

class SelfNextInteractor(private val preferenceManager: PreferenceManager) {

    /**
     * This stays empty until set inside this class.
     */
    var applicationAddress: String = ""
        private set

    companion object {
        /**
         * Lenient decoding tolerates unknown keys, trailing commas and absent nullable fields, so
         * extra or missing fields in payloads do not fail parsing.
         */
        internal val jsonSerializer = Json {
            ignoreUnknownKeys = true
            isLenient = true
            allowTrailingComma = true
            explicitNulls = false
        }

        private fun sendAgreementCredentialVerificationResponse(interactor: SelfNextInteractor, status: SelfStatus) {
            interactor.logDebug("identityExecute status:" + SelfStatusName.getName(status.code()))
        }

        private fun sendChatMessage(interactor: SelfNextInteractor, summary: ContentSummary, status: SelfStatus) {
            interactor.logDebug("send chat notification status:" + SelfStatusName.getName(status.code()) + " - id:" + summary.id().toHexString())
        }

        private fun sendCredentialPresentationResponse(interactor: SelfNextInteractor, summary: ContentSummary, status: SelfStatus) {
            interactor.logDebug("send CredentialPresentation response notification status:" + SelfStatusName.getName(status.code()) + " - id:" + summary.id().toHexString())
        }

        private fun sendTestAgreement(status: SelfStatus) {
        }

        // Builds the platform attestation (Play Integrity on Android, DeviceCheck elsewhere) for the integrity request.
        private fun initAccount(interactor: SelfNextInteractor, integrity: Integrity): Attestation {
            // An empty SDK-wide address falls back to this interactor's own address, so the SDK
            // value takes precedence whenever it is set.
            val applicationAddress = SelfSdkKMP.applicationAddress.ifEmpty {
                interactor.applicationAddress
            }

            interactor.logDebug("packageName:" + interactor.preferenceManager.packageName)
            interactor.logDebug("onIntegrity hash hex: ${integrity.requestHash().toHexString()} - application address:${applicationAddress}")

            val callback = SelfSdkKMP.onAttestationInfo
            // The hook receives the integrity request hash and returns a map of platform tokens
            // keyed by name.
            val deviceAttest = callback(integrity.requestHash())

            val attestation: Attestation = if (Platform.platformName() == "android") {
                val token: String? = deviceAttest["idToken"]
                // A missing or empty "idToken" gives an empty byte array instead of failing, and
                // the attestation is still built with it.
                val bytes = if (token?.isNotEmpty() == true) {
                    token.encodeToByteArray()
                } else {
                    byteArrayOf()
                }

                Attestation.playIntegrity(
                    applicationAddress = PublicKey.decodeHex(applicationAddress),
                    bytes
                )
            } else {
                val token: String? = deviceAttest["appattest"]
                val bytes = if (token?.isNotEmpty() == true) {
                    // The "appattest" token is base64url without padding, so it is decoded to raw
                    // bytes, unlike the Android token, which is passed as its UTF-8 bytes.
                    Utils.base64UrlNoPadding.decode(deviceAttest["appattest"]!!)
                } else {
                    byteArrayOf()
                }

                Attestation.deviceCheck(
                    applicationAddress = PublicKey.decodeHex(applicationAddress),
                    bytes
                )
            }

            return attestation
        }

        /**
         * Empty input, content other than a discovery request, and any decoding exception all
         * return null; exceptions are logged rather than thrown.
         */
        suspend fun parseQRCode(data: ByteArray): DiscoveryData? {
            if (data.isEmpty()) {
                return null
            }

            try {
                val message = AnonymousMessage.decodeBytes(data)
                // The sandbox target flag is read from the outer message and carried into the
                // result.
                val sandbox = message.flags().has(Flag.TARGET_SANDBOX)
                Logger.d("parseQRCode sandbox:$sandbox")

                val summary = message.content()
                val contentType = summary.contentType()

                if (contentType == ContentType.DISCOVERY_REQUEST) {
                    val request = DiscoveryRequest.decode(summary)
                    val requestId = summary.id().toHexString()
                    // The sender address is the hex-encoded "from" address of the request's key
                    // package.
                    val senderAddress = request.keyPackage().fromAddress().encodeHex()

                    return DiscoveryData(requestId, senderAddress, sandbox)
                } else {
                    return null
                }
            } catch (ex: Exception) {
                Logger.e("parseQRCode", ex)
                return null
            }
        }
    }

    private data class SentMessage(val trackId: String, val name: String, val value: Any? = null, val completion: ((arg: Any?) -> Unit)? = null) {
        companion object {
            val LIVENESS_VERIFICATION = "liveness_verification"
            val EMAIL_CODE = "email_code"
            val EMAIL_VERIFICATION = "email_verification"
            val PHONE_CODE = "phone_code"
            val PHONE_VERIFICATION = "phone_verification"
            val VERIFICATION = "verification"
            val CREDENTIALS_EXCHANGE = "credentials_exchange"
        }
    }
}
