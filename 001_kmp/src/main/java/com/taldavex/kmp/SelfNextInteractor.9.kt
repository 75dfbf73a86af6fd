package com.taldavex.kmp

import android.content.Context
import android.os.Handler
import com.taldavex.common.Utils
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidException
import com.taldavex.common.exception.SelfException
import com.taldavex.common.exception.SendFailedException
import com.taldavex.persistence.SelfDao
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.Presentation
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequestBuilder
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponse
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SelfNextInteractor private constructor(private val applicationContext: Context,
                                               handler: Handler)  {

    private lateinit var selfDao: SelfDao

    private var onVerificationResponse: ((credentials: Array<VerifiableCredential>) -> Unit)? = null

    private var account: Account? = null

    private var applicationAddress: String = ""

    companion object {
        internal val sentMessages = mutableMapOf<String, SentMessage>()
    }

    /**
     * Throws InvalidAccountException without an account, InvalidException when no messaging
     * address resolves, SelfException when an image upload fails, and SendFailedException when the
     * send fails.
     */
    suspend fun sendLivenessVerificationRequest(selfieData: ByteArray, properties: Map<String, String>) {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val messagingAddress = getMessagingAddress(applicationAddress)?.encodeHex()
        if (messagingAddress == null) {
            logDebug("sendLivenessVerificationRequest failed to get messaging address from document address:$applicationAddress")
            throw InvalidException("can't found messaging address")
        }
        val verifierHex = getGroupAddressFromConnection(messagingAddress)
        val verifier = PublicKey.decodeHex(verifierHex)

        // Create an address for the user to post in the group
        val documentKeyId = account!!.keychainSigningCreate()
        val address: Address = Address.key(documentKeyId)
        val groupMemberAddress: Address = Address.key(account!!.groupMemberAs(verifier))

        logDebug("start upload source image:${selfieData.size}")
        val sourceImageObject: BinaryObject = BinaryObject.create("image/jpg", selfieData)
        // Bridges the upload callback into this coroutine; the send waits until the callback
        // reports a status.
        val sourceImageStatus = suspendCoroutine<SelfStatus> { cont ->
            account!!.objectUpload(sourceImageObject, true) { status ->
                cont.resume(status)
            }
        }
        logDebug("upload source image status:${SelfStatusName.getName(sourceImageStatus.code())}")
        if (!sourceImageStatus.success()) {
            throw SelfException("failed to upload source image")
        }

        val credentialVerificationRequestBuilder = CredentialVerificationRequestBuilder()
            .credentialType(arrayOf("VerifiableCredential", "LivenessCredential"))
            .evidence("sourceImage", sourceImageObject)
            .parameters("subject", address.toString())
            .integrityCheck()
            .expires(Timestamp.now() + 3600)

        // The backup supplies the target image and the hex of its credential; without a backup
        // credential, the last liveness credential stored in the account is used instead.
        val backupImage = getBackupImage()
        var targetImage = backupImage?.first
        var targetCredentialMetadata: VerifiableCredential? = backupImage?.second
            ?.hexToByteArray()
            ?.let { VerifiableCredential.decodeBytes(it) }

        if (targetCredentialMetadata == null && account != null) {
            targetCredentialMetadata = account?.credentialLookupByCredentialType(
                arrayOf(
                    "VerifiableCredential", "LivenessCredential"
                )
            )?.lastOrNull()
        }

        // Target image evidence and a liveness proof are added only when both an image and a
        // credential exist; otherwise the request carries only the source image.
        if (!targetImage.isNullOrEmpty() && targetCredentialMetadata != null) {
            // The stored image is base64url text without padding.
            val targetImageByteArray = Utils.base64UrlNoPadding.decode(targetImage)
            val targetImageObject = BinaryObject.create("image/jpg", targetImageByteArray)

            logDebug("start upload target image:${targetImageByteArray.size}")
            val targetImageStatus = suspendCoroutine<SelfStatus> { cont ->
                account!!.objectUpload(targetImageObject, true) { status ->
                    cont.resume(status)
                }
            }
            logDebug("upload target image status:${SelfStatusName.getName(targetImageStatus.code())}")
            if (!targetImageStatus.success()) {
                throw SelfException("failed to upload target image")
            }
            // The builder is changed in place, so the returned value is not needed.
            credentialVerificationRequestBuilder
                .evidence("targetImage", targetImageObject)
            // The presentation's holder is the group member address, and the account signs it
            // next.
            val unsignedLivenessPresentation: Presentation = PresentationBuilder()
                .presentationType(arrayOf("VerifiablePresentation", "LivenessPresentation"))
                .holder(groupMemberAddress)
                .credentialAdd(targetCredentialMetadata)
                .finish()

            val signedLivenessPresentation: VerifiablePresentation =
                account!!.presentationIssue(unsignedLivenessPresentation)

            credentialVerificationRequestBuilder.proof(signedLivenessPresentation)
        }

        // Operation hashes are attached only when the request id matches a stored signing request
        // that has operations; each hex hash becomes bytes.
        val requestId = properties.get("requestId")
        if (!requestId.isNullOrEmpty()) {
            val signingRequest = selfDao.getSigningRequest(requestId)
            val operations = signingRequest?.operations?.map { it.operationHash }.orEmpty()
            if (signingRequest != null && operations.isNotEmpty()) {
                val hashes = operations.map { hash ->
                    hash.hexToByteArray()
                }
                credentialVerificationRequestBuilder.parameters("computedHashes", hashes.toTypedArray())
                logDebug("verify liveness adding hash: ${operations}")
            }
        }

        val content = credentialVerificationRequestBuilder.finish()
        // The hex id is the key that sentMessages is tracked by.
        val requestIdStr = content.id().toHexString()
        val requestStatus = account!!.messageSend(verifier, content)

        logDebug("send LivenessVerification request status:${SelfStatusName.getName(requestStatus.code())} - id:$requestIdStr - to:$verifierHex")
        // The entry is recorded before the status check, so it exists even when the send fails.
        sentMessages[requestIdStr] = SentMessage(requestIdStr, SentMessage.LIVENESS_VERIFICATION)

        logDebug("debug print all sentMessages:${sentMessages.size}")
        sentMessages.forEach { (key, value) -> logDebug("key:$key - $value") }

        if (!requestStatus.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(requestStatus.code())}")
        }
    }

    /**
     * The callback fires at most once; it is cleared afterwards, so later responses are only
     * logged.
     */
    private fun onReceivedLivenessVerificationResponse(
        trackId: String, verificationResponse: CredentialVerificationResponse
    ) {
        logDebug("onReceivedBiometricVerificationResponse trackId:$trackId")

        val verifiedCredentials: Array<VerifiableCredential> = verificationResponse.credentials()

        logDebug("invoke onVerificationResponse notNull:${onVerificationResponse != null}")
        onVerificationResponse?.invoke(verifiedCredentials)
        onVerificationResponse = null
    }
}
