package com.taldavex.kmp

import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidException
import com.taldavex.common.exception.InvalidParameterException
import com.taldavex.common.exception.SendFailedException
import com.taldavex.kmp.models.DataObject
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.ResponseStatus
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.kmp.models.VerificationResponse
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Content
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequestBuilder
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponse
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Sends passport verification requests over a connection to applicationAddress and passes each
 * verification response to onResponse.
 */
class SelfNextInteractor {
    private var onResponse: ((Message) -> Unit)? = null

    private var account: Account? = null

    private lateinit var applicationAddress: String

    /**
     * The map lives in the companion object, so all instances share it.
     */
    companion object {
        // Requests sent so far, keyed by request id, so that responses can be matched to them
        internal val sentMessages = mutableMapOf<String, SentMessage>()
    }

    @OptIn(ExperimentalStdlibApi::class)
    suspend fun sendPassportVerificationRequest(verificationRequest: VerificationRequest): String {

        // Every later account!! relies on this check.
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }

        // Throws if applicationAddress was never assigned, because it is lateinit.
        val messagingAddress: PublicKey? = getMessagingAddress(applicationAddress)

        // Get the relay address
        val address: String? = messagingAddress?.encodeHex()
        if (address == null) {
            logDebug("sendPassportVerificationRequest failed to get messaging address from document address:$applicationAddress")
            throw InvalidException("can't found messaging address")
        }

        // 1. Create connection
        val connectionAddress = getGroupAddressFromConnection(address)

        // Get the passport data
        val dg1 = (verificationRequest.proofs()["datagroup1"] as DataObject?)?.content()
        val dg2 = (verificationRequest.proofs()["datagroup2"] as DataObject?)?.content()
        val sod = (verificationRequest.proofs()["documentSecurityObject"] as DataObject?)?.content()
        val livenessImage = (verificationRequest.proofs()["selfieImage"] as DataObject?)?.content()

        // Create the keychain address for the to be receiving credential
        val keyAddress = account!!.keychainSigningCreate()
        val subject = Address.key(keyAddress)

        // 2. Send Passport Verification Request
        val credentialVerificationRequestBuilder =
            CredentialVerificationRequestBuilder()
                .credentialType("VerifiableCredential", "PassportCredential")
                .parameters("subject", subject.toString())
                .integrityCheck().expires(Timestamp.now() + 60 * 60)


        // The inputs are checked one at a time between uploads, so a missing dg2, sod or liveness
        // image throws after the earlier items have already been uploaded.
        if (dg1 != null) {
            // Upload Datagroup1
            logDebug("start uploading dg1 size:${dg1.size}")
            val blob1 = BinaryObject.create("application/octet-stream", dg1)
            val uploadStatus: SelfStatus = suspendCoroutine { continuation ->
                account!!.objectUpload(blob1, true) { status: SelfStatus -> continuation.resume(status) }
            }
            logDebug("upload dg1 status:${SelfStatusName.getName(uploadStatus.code())}")

            // A failed upload only leaves this evidence out; the request is still built and sent
            // without it.
            if (uploadStatus.success()) {
                credentialVerificationRequestBuilder.evidence("datagroup1", blob1)
            }
        } else {
            throw InvalidParameterException("dg1 is required")
        }

        if (dg2 != null) {
            // Upload Datagroup2
            logDebug("start uploading dg2 size:${dg2.size}")
            val blob2 = BinaryObject.create("application/octet-stream", dg2)
            val uploadStatus: SelfStatus = suspendCoroutine { continuation ->
                account!!.objectUpload(blob2, true) { status: SelfStatus -> continuation.resume(status) }
            }
            logDebug("upload dg2 status:${SelfStatusName.getName(uploadStatus.code())}")

            if (uploadStatus.success()) {
                credentialVerificationRequestBuilder.evidence("datagroup2", blob2)
            }
        } else {
            throw InvalidParameterException("dg2 is required")
        }

        if (sod != null) {
            // Upload SOD
            logDebug("start uploading sod size:${sod.size}")
            val blob3 = BinaryObject.create("application/octet-stream", sod)
            val uploadStatus: SelfStatus = suspendCoroutine { continuation ->
                account!!.objectUpload(blob3, true) { status: SelfStatus -> continuation.resume(status) }
            }
            logDebug("upload sod status:${SelfStatusName.getName(uploadStatus.code())}")

            if (uploadStatus.success()) {
                credentialVerificationRequestBuilder.evidence("documentSecurityObject", blob3)
            }
        } else {
            throw InvalidParameterException("sod is required")
        }

        // Unlike the passport data groups, an empty liveness image is rejected as well as a null
        // one.
        if (livenessImage != null && livenessImage.isNotEmpty()) {
            // First create liveness evidence
            logDebug("start uploading livenesss image:${livenessImage.size}")

            val blob4 = BinaryObject.create("image/jpg", livenessImage)
            val uploadStatus: SelfStatus = suspendCoroutine { continuation ->
                account!!.objectUpload(blob4, true) { status: SelfStatus -> continuation.resume(status) }
            }
            logDebug("upload livenesss image status:${SelfStatusName.getName(uploadStatus.code())}")

            if (uploadStatus.success()) {
                credentialVerificationRequestBuilder.evidence("sourceImage", blob4)
            }


            // Add the verifiable liveness credential
            val livenessCredentials: Array<VerifiableCredential> =
                verifyLiveness(livenessImage, emptyMap())

            //
            // Build the presentation
            //
            val presentationBuilder = PresentationBuilder()
                .presentationType("VerifiablePresentation", "LivenessPresentation")
                .holder(subject)
            // Every credential returned by verifyLiveness goes into the presentation, which is
            // attached to the request as proof.
            for (credential in livenessCredentials) {
                presentationBuilder.credentialAdd(credential)
            }
            val verifiablePresentation: VerifiablePresentation =
                account!!.presentationIssue(presentationBuilder.finish())

            credentialVerificationRequestBuilder.proof(verifiablePresentation)
        } else {
            throw InvalidParameterException("liveness image is required")
        }

        // Send the Verifiable Presentation
        val request: Content =
            credentialVerificationRequestBuilder.finish()

        //
        // Then send the presentation over self chat
        //
        val status =
            account!!.messageSend(PublicKey.decodeHex(connectionAddress), request)
        // The hex request id is the key for sentMessages, and responseTo() is hex-encoded the same
        // way when the response is matched.
        val requestId = request.id().toHexString()
        logDebug("send Passport request status:${SelfStatusName.getName(status.code())} to:$connectionAddress - requestId:$requestId ")

        // The entry is stored before the send status is checked, so a failed send still leaves its
        // request id in sentMessages.
        sentMessages[requestId] = SentMessage(verificationRequest.id(), SentMessage.VERIFICATION)

        // The caller gets the request id only when the send succeeded; otherwise this throws with
        // the status name.
        if (!status.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(status.code())}")
        }

        return requestId
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun onReceivedVerificationResponse(credentialVerificationResponse: CredentialVerificationResponse) {
        val requestId = credentialVerificationResponse.responseTo().toHexString()
        // A response whose id was never recorded gets an empty trackId but is still passed to
        // onResponse.
        val trackId = sentMessages[requestId]?.trackId.orEmpty()

        // Any exception while storing credentials marks the response rejected, but credentials
        // stored before the exception stay stored.
        var status = ResponseStatus.accepted
        try {
            val credentials = credentialVerificationResponse.credentials()
            // A response with no credentials counts as a rejection.
            if (credentials.isNotEmpty()) {
                for (verifiedCredential in credentials) {
                    account?.credentialStore(verifiedCredential)
                }
            } else {
                status = ResponseStatus.rejected
            }
        } catch (ex: Exception) {
            logDebug(ex.stackTraceToString())
            status = ResponseStatus.rejected
        }

        val response = VerificationResponse.Builder()
            .setRequestId(trackId)
            .setStatus(status)
            .build().apply {
                // The message id is set to the same trackId as the request id.
                setMessageId(trackId)
            }

        onResponse?.invoke(response)
    }
}
