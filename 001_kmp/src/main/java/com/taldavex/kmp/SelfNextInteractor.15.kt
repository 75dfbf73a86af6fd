package com.taldavex.kmp

import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.kmp.models.DataObject
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.identity.OperationBuilder
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequest
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponseBuilder
import com.taldavex.selfsdk.kmp.message.ResponseStatus
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.random.Random

/**
 * Handles incoming credential verification requests for an account: one kind creates identities
 * and issues credentials, the other checks an agreement and forwards it to the onRequest callback.
 */
class SelfNextInteractor {

    private var onRequest: ((request: Message) -> Unit)? = null
    private var account: Account? = null

    /**
     * Creates an organisation identity and an application identity, issues one credential for
     * each, stores them, and replies CREATED with both credentials. The request must carry an
     * "organisationName" parameter holding a String; otherwise the cast or the later `!!` throws.
     */
    internal suspend fun handleOrganisationCredentialVerificationRequest(
        fromAddress: PublicKey, requestId: ByteArray, request: CredentialVerificationRequest
    ) {
        // Every later step dereferences account with `!!`, so a missing account must fail here
        // before any key is created.
        if (this.account == null) throw InvalidAccountException("account is not initialized")

        // get the organisation name
        var organisationName : String? = null

        request.parameters().forEach {
            when(it.key()) {
                "organisationName" -> organisationName = it.value() as String
            }
        }

        // generate an application name
        val randomApplicationName = (1..10)
            .map { ('A' .. 'Z').random(Random) }
            .joinToString("")

        // generate an organisation identifier and keys
        val organisationIdentifierAddress = account!!.keychainSigningCreate()
        // Each role gets its own key. Every granted key also signs the operation alongside the
        // identifier key.
        val organisationInvocationAddress = account!!.keychainSigningCreate()
        val organisationAssertionAddress = account!!.keychainSigningCreate()
        val organisationAuthenticationAddress = account!!.keychainSigningCreate()

        // build the creation operation for the organisation identifier
        val organisationOperation = OperationBuilder()
            .identifier(organisationIdentifierAddress)
            .sequence(0)
            .grantEmbeddedSigning(organisationInvocationAddress, RoleSet(arrayOf(Role.INVOCATION)))
            .grantEmbeddedSigning(organisationAssertionAddress, RoleSet(arrayOf(Role.ASSERTION)))
            .grantEmbeddedSigning(organisationAuthenticationAddress, RoleSet(arrayOf(Role.AUTHENTICATION)))

            .signWith(organisationIdentifierAddress)
            .signWith(organisationInvocationAddress)
            .signWith(organisationAssertionAddress)
            .signWith(organisationAuthenticationAddress)

            .timestamp(Timestamp.now())
            .finish()

        // execute the operation
        var status = suspendCoroutine<SelfStatus> { cont -> account?.identityExecute(organisationOperation) { cont.resume(it) } }

        // return if the identifier operation fails
        if (!status.success()) {
            // Returns without sending any response, and the application identity is never created.
            logDebug("execute organisationOperation status:${SelfStatusName.getName(status.code())}")
            return
        }

        // generate an application identifier and keys
        val applicationIdentifierAddress = account!!.keychainSigningCreate()
        // The application identity mirrors the organisation one, with a fresh set of four keys.
        val applicationInvocationAddress = account!!.keychainSigningCreate()
        val applicationAssertionAddress = account!!.keychainSigningCreate()
        val applicationAuthenticationAddress = account!!.keychainSigningCreate()

        // build the creation operation for the application identifier
        val applicationOperation = OperationBuilder()
            .identifier(applicationIdentifierAddress)
            .sequence(0)
            .grantEmbeddedSigning(applicationInvocationAddress, RoleSet(arrayOf(Role.INVOCATION)))
            .grantEmbeddedSigning(applicationAssertionAddress, RoleSet(arrayOf(Role.ASSERTION)))
            .grantEmbeddedSigning(applicationAuthenticationAddress, RoleSet(arrayOf(Role.AUTHENTICATION)))
            .signWith(applicationIdentifierAddress)
            .signWith(applicationInvocationAddress)
            .signWith(applicationAssertionAddress)
            .signWith(applicationAuthenticationAddress)

            .timestamp(Timestamp.now())
            .finish()

        // execute the operation
        status = suspendCoroutine<SelfStatus> { cont -> account!!.identityExecute(applicationOperation) { cont.resume(it) } }

        // return if the identifier operation fails
        if (!status.success()) {
            // The organisation identity already exists by this point and stays in place.
            logDebug("execute applicationOperation status:${SelfStatusName.getName(status.code())}")
            return
        }

        // build organisation and application AUREs
        val organisationSubject = Address.aure(organisationIdentifierAddress);
        // Both credentials name the organisation as issuer and are signed with its assertion key.
        // The application credential links back to the organisation through its "proxyOf" claim.
        val applicationSubject = Address.aure(applicationIdentifierAddress);

        // build an organisation credential
        val organisationCredential = CredentialBuilder()
            .credentialType(arrayOf("VerifiableCredential", "OrganisationCredential"))
            .credentialSubject(organisationSubject)
            .credentialSubjectClaim("organisationName", organisationName!!)
            .issuer(organisationSubject)
            .validFrom(Timestamp.now())
            .signWith(organisationAssertionAddress, Timestamp.now())
            .finish()

        // build an organisation verified credential
        val organisationVerifiedCredential = account!!.credentialIssue(organisationCredential)

        // store the organisation verified credential
        account!!.credentialStore(organisationVerifiedCredential)

        // build an application credential
        val applicationCredential = CredentialBuilder()
            .credentialType(arrayOf("VerifiableCredential", "ApplicationCredential"))
            .credentialSubject(applicationSubject)
            .credentialSubjectClaim("applicationName", randomApplicationName)
            .credentialSubjectClaim("proxyOf", organisationSubject.toString())
            .issuer(organisationSubject)
            .validFrom(Timestamp.now())
            .signWith(organisationAssertionAddress, Timestamp.now())
            .finish()

        // build an application verified credential
        val applicationVerifiedCredential = account!!.credentialIssue(applicationCredential)

        // store the application verified credential
        account!!.credentialStore(applicationVerifiedCredential)

        // create a response
        val response = CredentialVerificationResponseBuilder()
            .responseTo(requestId)
            .status(ResponseStatus.CREATED)
            .credential(organisationVerifiedCredential)
            .credential(applicationVerifiedCredential)
            .finish()

        // send the response to the requester
        val responseStatus = account!!.messageSend(fromAddress, response)

        logDebug("send OrganisationCredential response status:${'$'}${SelfStatusName.getName(responseStatus.code())} - requestId:${requestId.toHexString()} - responseId:${response.id().toHexString()}")
    }

    /**
     * Takes the agreement credential from the proof and the terms from the evidence, stores the
     * credential, and hands a VerificationRequest to onRequest.
     */
    private suspend fun onReceivedAgreementCredentialVerificationRequest(
        fromAddress: PublicKey, toAddress: PublicKey, requestId: ByteArray, request: CredentialVerificationRequest
    ) {
        // The account must exist before any download or store call.
        if (this.account == null) throw InvalidAccountException("account is not initialized")

        // obtain the supplied proof
        val proof = request.proof()
        // Only the first presentation, its first credential and the first evidence item are used.
        // Empty lists throw here or at the indexing below.
        val evidence = request.evidence()

        // handle proof
        val agreementPresentation = proof[0]
        val agreementCredentials = agreementPresentation.credentials()
        val agreementCredential = agreementCredentials[0]

        // validate proof
        agreementPresentation.validate()

        // download the terms from the evidence
        val decryptedTerms = suspendCoroutine<BinaryObject?> { cont ->
            account!!.objectDownload(evidence[0].binaryObject()) { status, binaryObject ->

                logDebug("agreement download status:${SelfStatusName.getName(status.code())}")

                // A failed download resumes with null, which the check below turns into an early
                // return.
                if (!status.success()) { cont.resume(null); } else { cont.resume(binaryObject) }
            }
        }
        // A downloaded object with no data is treated the same as a failed download.
        val termData = decryptedTerms?.data()

        // check if the terms couldn't be downloaded
        if (decryptedTerms == null || termData == null) {
            // Nothing is stored and onRequest is not called.
            logDebug("can't download or decrypt term data")
            return
        }

        // extract the claims from the verified credential
        val receivedClaims = agreementCredential.credentialSubjectClaims()

        logDebug("agreement credential issuer:${agreementCredential.issuer()} - claims: $receivedClaims")

        // store the credential
        account!!.credentialStore(agreementCredential)

        // The terms keep the MIME type they were downloaded with.
        val term = DataObject.Builder()
            .setData(termData)
            .setContentType(decryptedTerms.mimeType())
            .build()

        // The request id and both addresses are passed on as hex strings.
        val verificationRequest = VerificationRequest.Builder()
            .setId(requestId.toHexString())
            .setToIdentifier(toAddress.encodeHex())
            .setFromIdentifier(fromAddress.encodeHex())
            .setProofs(mapOf("terms" to term))
            .setTypes(agreementCredential.credentialType().toList())
            .build()

        val issuerKey = agreementCredential.issuer().address().encodeHex()

        // The issuer address is only attached when its hex encoding is non-empty.
        if (issuerKey.isNotEmpty()) {
            verificationRequest.addProperties(mapOf("issuerAddress" to issuerKey))
        }

        // If no callback is set, the request is dropped, but the credential has already been
        // stored.
        onRequest?.invoke(verificationRequest)
    }
}
