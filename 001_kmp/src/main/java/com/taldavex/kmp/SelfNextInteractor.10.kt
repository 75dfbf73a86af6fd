package com.taldavex.kmp

import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidException
import com.taldavex.common.exception.InvalidParameterException
import com.taldavex.common.exception.SendFailedException
import com.taldavex.kmp.models.DataObject
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.ResponseStatus
import com.taldavex.kmp.models.SecurityCodeRequest
import com.taldavex.kmp.models.SecurityCodeResponse
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.kmp.models.VerificationResponse
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequestBuilder
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponse
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.text.toHexString

// This file holds one section of the SelfNextInteractor class: the liveness check and the
// email verification code and email verification requests and their responses.
// Members used here but declared in other sections:
//   fun logDebug(msg: String)
//   suspend fun getMessagingAddress(documentAddress: String): PublicKey?
//   fun getGroupAddressFromConnection(address: String): String
//   suspend fun verifyLivenessJob(selfieImage, properties, continuation)
//   companion object
//   class SentMessage
//   top-level interactorScope
class SelfNextInteractor(
    private val storagePath: String,
    private val logLevel: Int,
) {

    private var onResponse: ((Message) -> Unit)? = null
    private var account: Account? = null
    private lateinit var applicationAddress:String
    internal val sentMessages = mutableMapOf<String,SentMessage>()

    suspend fun verifyLiveness(selfieImage: ByteArray, properties: Map<String, String>):Array<VerifiableCredential> {
        logDebug("start verifyLiveness ${properties}")
        // If verifyLivenessJob has not resumed the continuation within 30000 ms (30 s), the block
        // is cancelled and the caller gets an empty array rather than an exception.
        return withTimeoutOrNull(30000L) {
            suspendCancellableCoroutine { continuation ->
                interactorScope.launch(Dispatchers.IO) {
                    verifyLivenessJob(selfieImage, properties, continuation )
                }
            }
        } ?: arrayOf()
    }


    suspend fun sendEmailVerificationCodeRequest(securityCodeRequest: SecurityCodeRequest) : String {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        // applicationAddress is lateinit, so reading it before assignment throws. A null result
        // means the document address could not be resolved.
        val messagingAddress = getMessagingAddress(applicationAddress)?.encodeHex()
        if (messagingAddress == null) {
            logDebug("sendEmailVerificationCodeRequest failed to get messaging address from document address:${applicationAddress}")
            throw InvalidException ("can't found messaging address")
        }
        // Messages go to the group address for the connection, not directly to the messaging
        // address.
        val sendAddress = getGroupAddressFromConnection(messagingAddress)
        // An absent proof or null content raises InvalidParameterException. A proof that is not a
        // DataObject fails the cast instead.
        val email = (securityCodeRequest.proofs()["emailAddress"] as DataObject?)?.content()?.decodeToString() ?: throw InvalidParameterException ("email is missing")
        val account = this.account!!
        // A fresh signing key is created for each request, and its address becomes the subject
        // parameter.
        val linkAddress = account.keychainSigningCreate()
        val subject = Address.key(linkAddress)
        // The request expires 3600 past Timestamp.now().
        val request = CredentialVerificationRequestBuilder()
            .credentialType(
                arrayOf(
                    "VerifiableCredential",
                    "EmailCredential"
                )
            )
            .parameters("subject", subject.toString())
            .parameters("emailAddress", email)
            .integrityCheck()
            .expires(Timestamp.now() + 3600)
            .finish()
        // This hex id is both the sentMessages key and the value returned to the caller.
        val requestId = request.id().toHexString()
        val sendStatus = account.messageSend(PublicKey.decodeHex(sendAddress), request)
        logDebug("send EmailVerificationCode request status:${SelfStatusName.getName(sendStatus.code())} - requestId:$requestId - to:${sendAddress} - trackId:${securityCodeRequest.id()}")
        // The entry is written before the status check, so it stays in sentMessages even when the
        // send fails and SendFailedException is thrown. It maps the hex request id back to the
        // caller's own id.
        sentMessages[requestId] = SentMessage(securityCodeRequest.id(), SentMessage.EMAIL_CODE)
        if (!sendStatus.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(sendStatus.code())}")
        }
        return requestId
    }

    private fun onReceivedEmailVerificationCodeResponse(
        trackId: String,
        verificationResponse: CredentialVerificationResponse
    ) {
        var status = ResponseStatus.accepted
        // Every status other than ACCEPTED, whatever its kind, is reported as rejected.
        if (com.taldavex.selfsdk.kmp.message.ResponseStatus.ACCEPTED != verificationResponse.status()) {
            status = ResponseStatus.rejected
        }

        val response = SecurityCodeResponse.Builder()
            .setRequestId(trackId)
            .setStatus(status)
            .build()
        // Both the request id and the message id carry the caller's trackId, not the hex id of the
        // sent request.
        response.setMessageId(trackId)

        logDebug("[debug] onReceivedEmailVerificationCodeResponse onResponse is null: ${onResponse == null}")
        onResponse?.invoke(response)
    }

    suspend fun sendEmailVerificationRequest(verificationRequest: VerificationRequest) : String {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val messagingAddress = getMessagingAddress(applicationAddress)?.encodeHex()
        if (messagingAddress == null) {
            logDebug("sendEmailVerificationRequest failed to get messaging address from document address:${applicationAddress}")
            throw InvalidException ("can't found messaging address")
        }
        val sendAddress = getGroupAddressFromConnection(messagingAddress)
        val email = (verificationRequest.proofs()["emailAddress"] as DataObject?)?.content()?.decodeToString() ?: throw InvalidParameterException ("email is missing")
        val code = (verificationRequest.proofs()["securityCode"] as DataObject?)?.content()?.decodeToString() ?: throw InvalidParameterException ("code is missing")
        val account = this.account!!
        val linkAddress = account.keychainSigningCreate()
        val subject = Address.key(linkAddress)
        val request = CredentialVerificationRequestBuilder()
            .credentialType(
                arrayOf(
                    "VerifiableCredential",
                    "EmailCredential"
                )
            )
            .parameters("subject", subject.toString())
            .parameters("emailAddress", email)
            .parameters("securityCode", code)
            .integrityCheck()
            .expires(Timestamp.now() + 3600)
            .finish()

        val sendStatus = account.messageSend(PublicKey.decodeHex(sendAddress), request)
        val requestId = request.id().toHexString()
        logDebug("send EmailVerification Request status:${SelfStatusName.getName(sendStatus.code())} - requestId:${requestId} - to:${sendAddress} - trackId:${verificationRequest.id()}")
        // As with the code request, the map entry is stored before success is checked, so a failed
        // send still leaves it recorded.
        sentMessages[requestId] =
            SentMessage(verificationRequest.id(), SentMessage.EMAIL_VERIFICATION)
        if (!sendStatus.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(sendStatus.code())}")
        }
        return requestId
    }

    private fun onReceivedEmailVerificationResponse(
        trackId: String,
        verificationResponse: CredentialVerificationResponse
    ) {
        // Without an account this throws before onResponse runs, so the caller receives no
        // response at all.
        val account = this.account ?: throw InvalidAccountException("account is not initialized")
        var status = ResponseStatus.accepted
        try {
            val credentials = verificationResponse.credentials()
            // An empty credential list counts as a rejection. If storing throws partway through,
            // the status becomes rejected but the credentials already stored stay stored.
            if (credentials.isNotEmpty()) {
                for (credential in credentials) {
                    account.credentialStore(credential)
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
            .build()
        // This is always the constant "3" and is not derived from the response.
        response.setProperties(mapOf("remaining_attempts" to "3"))
        response.setMessageId(trackId)
        onResponse?.invoke(response)
    }

}
