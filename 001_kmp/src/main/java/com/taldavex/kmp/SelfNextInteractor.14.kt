package com.taldavex.kmp

import com.taldavex.common.exception.SendFailedException
import com.taldavex.kmp.models.Claim
import com.taldavex.kmp.models.CredentialRequest
import com.taldavex.kmp.models.CredentialResponse
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.ResponseStatus
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.CredentialPresentationRequest
import com.taldavex.selfsdk.kmp.message.CredentialPresentationResponse
import com.taldavex.selfsdk.kmp.message.CredentialPresentationResponseBuilder
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequest
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequestBuilder
import com.taldavex.selfsdk.kmp.time.Timestamp

/**
 * Holds the account and the request and response callbacks. The send methods dereference account
 * with !!, so it must be set before either is called.
 */
class SelfNextInteractor {
    private var account: Account? = null
    private var onRequest: ((Message) -> Unit)? = null
    private var onResponse: ((Message) -> Unit)? = null

    /**
     * Handles a credential presentation request
     */
    private suspend fun onReceivedCredentialPresentationRequest(toAddress: PublicKey, fromAddress: PublicKey, requestId: ByteArray, request: CredentialPresentationRequest) {
        logDebug("onReceivedCredentialVerificationRequest to:${toAddress.encodeHex()} - from:${fromAddress.encodeHex()} - requestId:${requestId.toHexString()}")

        val types = request.presentationType()
        logDebug("type: ${types.toList()}")

        val details = arrayListOf<Claim>()

        request.details().forEach {
            val type = it.credentialType()
            val parameters = it.parameters()

            logDebug("parameters size:${parameters.size} - type:${type.toList()}")
            parameters.forEach { param ->
                logDebug("param: ${param.claimField()} ${param.operator().name} ${param.claimValue()}")

                // One Claim is built for each parameter, and each carries its detail's credential
                // types. A detail with no parameters contributes no claim.
                details.add(Claim.Builder()
                    .setTypes(type.toList())
                    .setSubject(param.claimField())
                    .setComparisonOperator(param.operator().name)
                    .setValue(param.claimValue())
                    .build())
            }
        }

        // create a credential presentation request object
        val credentialRequest = CredentialRequest.Builder()
            .setId(requestId.toHexString())
            .setToIdentifier(toAddress.encodeHex())
            .setFromIdentifier(fromAddress.encodeHex())
            .setTypes(types.toList())
            .setDetails(details)
            .build()

        // With no onRequest callback set, the parsed request is silently discarded.
        onRequest?.let {
            it(credentialRequest)
        }
    }

    /**
     * Handles a credential presentation response
     */
    private suspend fun onReceivedCredentialPresentationResponse(toAddress: PublicKey, fromAddress: PublicKey, messageId: ByteArray, response: CredentialPresentationResponse) {
        // responseTo is the id of the request being answered, and it is kept as hex so it can be
        // matched against CredentialRequest ids.
        val requestId = response.responseTo().toHexString()

        logDebug("onReceivedCredentialVerificationResponse to:${toAddress.encodeHex()} - from:${fromAddress.encodeHex()} - requestId:${requestId}")

        val credentials = arrayListOf<com.taldavex.kmp.models.Credential>()
        val types = arrayListOf<String>()

        // Types from every presentation are merged into one flat list, with duplicates kept.
        // Below, any status other than ACCEPTED is mapped to rejected.
        response.presentations().forEach { pres ->
            val pTypes = pres.presentationType().toList()
            types.addAll(pTypes)
            logDebug("types: $pTypes")

            pres.credentials().forEach { cred ->
                val type = cred.credentialType()
                val claims = cred.credentialSubjectClaims().toString()
                logDebug("  credential: ${type.toList()}\n${claims}")

                credentials.add(com.taldavex.kmp.models.Credential.fromVerifiableCredential(cred))
            }
        }

        // map the message response status to the model status
        val status = if (response.status() == com.taldavex.selfsdk.kmp.message.ResponseStatus.ACCEPTED) ResponseStatus.accepted else ResponseStatus.rejected

        // create a credential presentation response object
        val credentialResponse = CredentialResponse.Builder()
            .setToIdentifier(toAddress.encodeHex())
            .setFromIdentifier(fromAddress.encodeHex())
            .setRequestId(requestId)
            .setStatus(status)
            .setTypes(types)
            .setCredentials(credentials)
            .build()

        // With no onResponse callback set, the parsed response is silently discarded.
        onResponse?.let {
            it(credentialResponse)
        }
    }

    /**
     * Sends a Credential Presentation Response
     */
    suspend fun sendCredentialPresentationResponse(credentialResponse: CredentialResponse) {
        try {
            // parse the credentials from the credential presentation response
            val credentials = ArrayList<VerifiableCredential>()

            // if the status of the response is accepted, collect the credentials
            if (credentialResponse.status() == ResponseStatus.accepted) {
                // Credentials are collected only for an accepted response. A rejected response
                // still issues and sends a presentation, but with no credentials.
                credentialResponse.credentials().forEach {
                    // Entries with empty data are skipped rather than decoded, so the presentation
                    // can hold fewer credentials than the response lists.
                    if (it.data().isNotEmpty()) {
                        val verifiableCredential = VerifiableCredential.decodeBytes(it.data())

                        credentials.add(verifiableCredential)
                    }
                }
            }

            // the group address to share the provided credential with
            val toPublicKey = PublicKey.decodeHex(credentialResponse.toIdentifier())

            // the sub address to identify the responder as
            val senderAddress = Address.key(account!!.groupMemberAs(toPublicKey))

            // lets create the presentation
            val presentationBuilder = PresentationBuilder()
                .presentationType(*credentialResponse.types().toTypedArray())
                .holder(senderAddress)

            // lets add all the decoded credentials
            credentials.forEach {
                presentationBuilder.credentialAdd(it)
            }

            val presentation = presentationBuilder.finish()

            // issue the verifiable presentation
            val verifiablePresentation = account!!.presentationIssue(presentation)

            // build the response
            val response = CredentialPresentationResponseBuilder()
                .responseTo(credentialResponse.requestId().hexToByteArray())
                .status(if (credentialResponse.status() == ResponseStatus.accepted) com.taldavex.selfsdk.kmp.message.ResponseStatus.ACCEPTED else com.taldavex.selfsdk.kmp.message.ResponseStatus.NOT_ACCEPTABLE)
                .presentation(verifiablePresentation)
                .finish()

            // lets send the response back
            val responseStatus = account!!.messageSend(toPublicKey, response)

            // The send status is only logged. A failing status code does not throw here.
            logDebug("credentials response count:${credentials.size} - status:${credentialResponse.status().name}")
            logDebug("send CredentialPresentation response status:${SelfStatusName.getName(responseStatus.code())} - to:${credentialResponse.toIdentifier()} - responseId:${response.id().toHexString()}")

            val chatSummary = response.summary()
            // The notification goes out after the message send. Its status is only logged in the
            // callback.
            account!!.notificationSend(toPublicKey, chatSummary) {
                logDebug("notification send status:${SelfStatusName.getName(it.code())} - body:${chatSummary.body}")
            }
        } catch (ex: Exception) {
            // Every failure becomes a SendFailedException with the original as its cause. This
            // includes a null account, bad hex in toIdentifier or requestId, and decode errors. A
            // null message falls back to a fixed text.
            throw SendFailedException(ex.message ?: "sendCredentialPresentationResponse failed", ex)
        }
    }

    /**
     * Sends a credential verification request
     */
    suspend fun sendCredentialVerificationRequest(toAddress: String, verificationRequest: VerificationRequest) {
        // 60 * 60 = 3600 is added to Timestamp.now() to set the request's expiry.
        val timeout = 60 * 60

        // A fresh signing key is created for each request. The requested credential's subject is
        // that new address rather than an existing identity.
        val linkAddress = account!!.keychainSigningCreate()

        // the newly created address the requested credential should be issued to
        val subAddress = Address.key(linkAddress)

        // Unlike sendCredentialPresentationResponse, this method has no try block. A null account
        // or bad hex in toAddress is thrown directly to the caller.
        val request = CredentialVerificationRequestBuilder()
            .credentialType(*verificationRequest.types().toTypedArray())
            .parameters("subject", subAddress.toString())
            .integrityCheck()
            .expires(Timestamp.now() + timeout)
            .finish()

        // lets send the request to the responder
        val requestStatus = account!!.messageSend(PublicKey.decodeHex(toAddress), request)

        logDebug("send CredentialVerification request status:${SelfStatusName.getName(requestStatus.code())} - to:${toAddress} - requestId:${request.id().toHexString()}")
    }

    /**
     * Handles a credential verification request
     */
    private suspend fun onReceivedCredentialVerificationRequest(fromAddress: PublicKey, toAddress: PublicKey, requestId: ByteArray, request: CredentialVerificationRequest) {
        logDebug("onReceivedCredentialVerificationRequest")

        // the credential types to present
        val types = request.credentialType()

        logDebug("type: ${types.toList()}")

        val params = request.parameters()

        // The parameters are only logged here. The handlers read them from the request again.
        params.forEach {
            val key = it.key()
            val value = it.value()

            logDebug("param: ${key} - ${value}")
        }

        // OrganisationCredential is checked first, so if both types are present only the
        // organisation handler runs. If neither type is present, the request is dropped without a
        // reply.
        if (types.contains("OrganisationCredential")) {
            handleOrganisationCredentialVerificationRequest(fromAddress, requestId, request)
        } else if (types.contains("AgreementCredential")) {
            onReceivedAgreementCredentialVerificationRequest(fromAddress, toAddress, requestId, request)
        }
    }
}
