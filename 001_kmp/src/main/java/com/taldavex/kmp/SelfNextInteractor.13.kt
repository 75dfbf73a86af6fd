package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.StatusEnum
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidParameterException
import com.taldavex.common.exception.SendFailedException
import com.taldavex.kmp.models.CredentialRequest
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.ResponseStatus
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.kmp.models.VerificationResponse
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.event.AnonymousMessage
import com.taldavex.selfsdk.kmp.event.Flag
import com.taldavex.selfsdk.kmp.event.FlagSet
import com.taldavex.selfsdk.kmp.event.QrEncoding
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.ComparisonOperator
import com.taldavex.selfsdk.kmp.message.ContentType
import com.taldavex.selfsdk.kmp.message.CredentialPresentationDetailParameter
import com.taldavex.selfsdk.kmp.message.CredentialPresentationRequestBuilder
import com.taldavex.selfsdk.kmp.message.DiscoveryRequest
import com.taldavex.selfsdk.kmp.message.DiscoveryRequestBuilder
import com.taldavex.selfsdk.kmp.message.DiscoveryResponseBuilder
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

public class SelfNextInteractor constructor(sandbox: Boolean) {
    private val sandbox: Boolean

    private var onResponse: ((Message) -> Unit)? = null
    private var account: Account? = null

    init {
        this.sandbox = sandbox
    }

    public suspend fun sendDocumentVerificationRequest(verificationRequest: VerificationRequest) {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        // A request without a "frontImage" proof fails here, before anything is uploaded.
        val documentImage = verificationRequest.proofs()["frontImage"]?.content() ?: throw InvalidParameterException("document image is required")
        val documentImageObject = BinaryObject.create("image/jpg", documentImage)
        // suspendCoroutine turns the callback into a suspension. If the callback never fires, this
        // call never returns.
        val uploadDocumentImageStatus = suspendCoroutine {
                cont -> account!!.objectUpload(documentImageObject, true) { status -> cont.resume(status) }
        }

        logDebug("upload documentImage status:${SelfStatusName.getName(uploadDocumentImageStatus.code())}")
        // A failed upload throws instead of producing a rejected response, so callers see
        // transport failures as exceptions.
        if (!uploadDocumentImageStatus.success()) {
            throw SendFailedException("document image upload was unsuccessful")
        }
        val scanDocumentImageStatus = suspendCoroutine {
            cont -> account!!.documentScan(documentImageObject) { status, _, _ ->
                cont.resume(status)
            }
        }

        // A failed scan is not an exception. It becomes a rejected response, so a rejection still
        // reaches the listener.
        val responseStatus = if (scanDocumentImageStatus.success()) {
            ResponseStatus.accepted
        } else {
            ResponseStatus.rejected
        }

        val response = VerificationResponse.Builder().setRequestId(verificationRequest.id()).setStatus(responseStatus).build()
        // The message id is set to the request id so the listener can match the response to its
        // request.
        response.setMessageId(verificationRequest.id())
        // With no listener set, the response is dropped.
        onResponse?.let {
            it(response)
        }
    }

    public suspend fun openInbox(): String {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        // Expiry is 6 * 60 = 360 added to the current timestamp.
        val expires = Timestamp.now() + 6 * 60
        val inboxOpen = suspendCoroutine {
                cont -> account?.inboxOpen(expires) { status, asAddress ->
            logDebug("inbox open status:${SelfStatusName.getName(status.code())}")
            // The callback resumes with null on failure, so the exception is thrown after resuming
            // rather than inside the callback.
            cont.resume(if (status.success()) asAddress else null)
        }}
        return inboxOpen?.encodeHex()?.also { logDebug("openInbox asAddress:$it") }
            ?: throw Exception("Can't open inbox")
    }

    public suspend fun generateQRCodeSVG(): ByteArray {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        // the inbox is opened with the SDK's default expiry
        val inboxOpen = suspendCoroutine {
                cont -> account!!.inboxOpen { status, asAddress ->
            cont.resume(if (status.success()) asAddress else null)
        }}
        val asAddress = inboxOpen ?: throw Exception("Can't open inbox")
        logDebug("asAddress:${asAddress.encodeHex()}")
        // The key package and the discovery request share one expiry, so both lapse together.
        val expires = Timestamp.now() + 3600
        val keyPackage = account!!.connectionNegotiateOutOfBand(asAddress, expires)
        val message = DiscoveryRequestBuilder()
            .keyPackage(keyPackage)
            .expires(expires)
            .finish()
        val anonymousMessage = AnonymousMessage.fromContent(message)
        // Only sandbox instances mark the QR message for the sandbox target.
        if (sandbox) {
            anonymousMessage.setFlags(FlagSet(Flag.TARGET_SANDBOX))
            logDebug("anonymousMessage add flag sandbox")
        }
        return anonymousMessage.encodeQR(QrEncoding.SVG)
    }

    public suspend fun handleConnectionFromQR(data: ByteArray){
        logDebug("handleConnectionFromQR")
        // Empty input is ignored silently.
        if (data.isEmpty()) return

        // Any decode or send error is only logged, so the caller cannot tell a failure from
        // success.
        try {
            val anonymousMessage = AnonymousMessage.decodeBytes(data)
            val content = anonymousMessage.content()
            when (content.contentType()) {
                ContentType.DISCOVERY_REQUEST -> {
                    val discoveryRequest = DiscoveryRequest.decode(content)
                    val fromAddress = discoveryRequest.keyPackage().fromAddress()

                    // The key package is handled before the response is sent. The reply goes to
                    // the address taken from that package.
                    handleReceivedKeyPackage(discoveryRequest.keyPackage(), true)

                    sendDiscoveryResponse(content.id(), fromAddress, StatusEnum.accepted)
                }
                else -> {
                    return
                }
            }
        } catch (e: Exception) {
            Logger.e("handleConnectionFromQR", e)
        }
    }

    // the response is always sent as accepted, whatever status is passed
    private suspend fun sendDiscoveryResponse(requestId: ByteArray, to: PublicKey, status: StatusEnum) {
        val discoveryResponse = DiscoveryResponseBuilder()
            .responseTo(requestId)
            .status(com.taldavex.selfsdk.kmp.message.ResponseStatus.ACCEPTED)
            .finish()

        // Without an account nothing is sent and the status logs as null. A failed send is only
        // logged, never thrown.
        val messageSend = account?.messageSend(to, discoveryResponse)
        val statusResponse = messageSend?.code()

        logDebug(
            "send Discovery response status:${SelfStatusName.getName(statusResponse)}" +
                    " - to:${to.encodeHex()} - requestId:${discoveryResponse.id().toHexString()} "
        )
    }


    /**
     * This has no account check. A missing account gives a null status and ends in
     * SendFailedException.
     */
    public suspend fun sendCredentialPresentationRequest(credentialRequest: CredentialRequest): String {

        val builder = CredentialPresentationRequestBuilder()
            .presentationType(credentialRequest.types().toTypedArray())
            .expires(Timestamp.now() + 3600)

        for (it in credentialRequest.details()) {
            builder.details(it.types().toTypedArray(), arrayOf(
                CredentialPresentationDetailParameter.create(
                    comparisonOperator = ComparisonOperator.valueOf(it.comparisonOperator()),
                    subject = it.subject(),
                    value = it.value()
                )
            ))
        }
        val credentialPresentationRequest = builder.finish()

        // toIdentifier() must be hex, since it is decoded into a public key.
        val status = account?.messageSend(PublicKey.decodeHex(credentialRequest.toIdentifier()), credentialPresentationRequest)
        logDebug(
            "send CredentialPresentation request status: ${SelfStatusName.getName(status?.code())}" +
                    " - to:${credentialRequest.toIdentifier()} - requestId:${credentialPresentationRequest.id().toHexString()}"
        )

        // The request id is returned as hex so later responses can be matched to this request.
        if (status?.success() == true) {
            return credentialPresentationRequest.id().toHexString()
        } else {
            throw SendFailedException("status:${SelfStatusName.getName(status?.code())}")
        }
    }
}
