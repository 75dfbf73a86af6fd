package com.taldavex.kmp

import com.taldavex.common.exception.CredentialNotFoundException
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidException
import com.taldavex.kmp.models.Claim
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.ResponseStatus
import com.taldavex.kmp.models.VerificationResponse
import com.taldavex.persistence.SelfDao
import com.taldavex.persistence.model.DocumentOperationModel
import com.taldavex.persistence.model.SigningRequestModel
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.identity.OperationBuilder
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponseBuilder
import com.taldavex.selfsdk.kmp.message.SigningIdentityDocumentOperation
import com.taldavex.selfsdk.kmp.message.SigningPayloadType
import com.taldavex.selfsdk.kmp.message.SigningRequest
import com.taldavex.selfsdk.kmp.message.SigningResponseBuilder
import com.taldavex.selfsdk.kmp.time.Timestamp

class SelfNextInteractor {

    private lateinit var selfDao: SelfDao

    /**
     * callback invoked with the requests received by this interactor
     */
    private var onRequest: ((Message) -> Unit)? = null
    private var account: Account? = null

    /**
     * agreement credential verification response
     */
    suspend fun sendAgreementCredentialVerificationResponse(verificationResponse: VerificationResponse) {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }

        // A non-String "issuerAddress" value throws ClassCastException here. A missing key gives
        // null, which falls through to the next lookup.
        val requestIssuerAddress = verificationResponse.properties()["issuerAddress"] as String?

        // agreement credential lookup
        val agreementCredential = if (!requestIssuerAddress.isNullOrEmpty()) {
            account!!.credentialLookupByIssuer(PublicKey.decodeHex(requestIssuerAddress))
                .lastOrNull()
        } else if (!verificationResponse.fromIdentifier().isNullOrEmpty()) {
            account!!.credentialLookupByIssuer(PublicKey.decodeHex(verificationResponse.fromIdentifier()))
                .lastOrNull()
        } else {
            account!!.credentialLookupByCredentialType(verificationResponse.types().toTypedArray())
                .lastOrNull()
        } ?: throw CredentialNotFoundException("agreement not found")

        val receivedClaims = agreementCredential.credentialSubjectClaims()
        logDebug("agreement lookup issuer:${agreementCredential.issuer()} - claims: $receivedClaims")

        // Four fresh keys. user2Address becomes the identifier, signingAddress1 gets invocation,
        // signingAddress2 gets assertion, and user1Address gets verification, authentication and
        // messaging.
        val user1Address = account!!.keychainSigningCreate()
        val user2Address = account!!.keychainSigningCreate()
        val signingAddress1 = account!!.keychainSigningCreate()
        val signingAddress2 = account!!.keychainSigningCreate()

        // Sequence 0 with timestamp 0 creates a new identity at user2Address. Every key granted
        // here also signs, together with the identifier key.
        val operation = OperationBuilder()
            .identifier(user2Address)
            .sequence(0)
            .timestamp(0)
            .grantEmbeddedSigning(
                signingAddress1,
                RoleSet(
                    arrayOf(
                        Role.INVOCATION
                    )
                )
            )
            .grantEmbeddedSigning(
                signingAddress2,
                RoleSet(
                    arrayOf(
                        Role.ASSERTION
                    )
                )
            )
            .grantEmbeddedSigning(
                user1Address,
                RoleSet(
                    arrayOf(
                        Role.VERIFICATION,
                        Role.AUTHENTICATION,
                        Role.MESSAGING
                    )
                )
            )
            .signWith(user2Address)
            .signWith(signingAddress1)
            .signWith(signingAddress2)
            .signWith(user1Address)
            .finish()

        // Execute the identity operation
        account!!.identityExecute(operation) { status ->
            logDebug("identity execute status:${SelfStatusName.getName(status.code())}")
        }

        // Creating the claims and contract for cross-signing
        val agreementSubjectClaims = receivedClaims
        // Subject and issuer are the same new identity, so the countersigned contract is
        // self-issued and carries the received claims unchanged.
        val agreementSubject =
            Address.aure(user2Address) // the address to be used to identify the agreement subject in the final signed contract
        val agreementIssuer =
            Address.aure(user2Address) // the address to be used to identify the agreement issuer in the final signed contract

        // Signing with signingAddress2 works only because the operation above granted it the
        // assertion role.
        val agreementContract = CredentialBuilder()
            .credentialType(verificationResponse.types().toTypedArray())
            .credentialSubject(agreementSubject)
            .credentialSubjectClaims(agreementSubjectClaims)
            .issuer(agreementIssuer)
            .validFrom(Timestamp.now())
            .signWith(
                signingAddress2,
                Timestamp.now()
            ) // sign with the assertion key
            .finish()

        // The countersigned credential is issued and stored whatever the response status is. Only
        // an accepted response attaches it.
        val agreementCredentialCountersigned =
            account!!.credentialIssue(agreementContract)
        account!!.credentialStore(agreementCredentialCountersigned)

        // Constructing the agreement response message
        val agreementResponseBuilder = CredentialVerificationResponseBuilder()
            .responseTo(verificationResponse.requestId().hexToByteArray())
        if (verificationResponse.status() == ResponseStatus.accepted) {
            agreementResponseBuilder.status(com.taldavex.selfsdk.kmp.message.ResponseStatus.CREATED)
                .credential(agreementCredentialCountersigned)
        } else {
            agreementResponseBuilder.status(com.taldavex.selfsdk.kmp.message.ResponseStatus.NOT_ACCEPTABLE)
        }
        val agreementResponse = agreementResponseBuilder.finish()
        // Send the agreement response message to the group of the connection
        val groupAddress = getGroupAddressFromConnection(verificationResponse.fromIdentifier())
        val agreementResponseSourceAddress =
            PublicKey.decodeHex(groupAddress) // the group chat with the agreement issuer
        val sendStatus =
            account!!.messageSend(
                agreementResponseSourceAddress,
                agreementResponse
            )
        logDebug("send agreement response status:${SelfStatusName.getName(sendStatus.code())} - " +
                "to:$groupAddress - requestId:${verificationResponse.id()}")
    }

    /**
     *  signing request received
     */
    private suspend fun onReceivedSigningRequest(
        toAddress: PublicKey,
        fromAddress: PublicKey,
        messageId: ByteArray,
        signingRequest: SigningRequest
    ) {
        // Without an account the request is dropped silently. Nothing is saved and no callback
        // fires.
        if (account == null) {
            return
        }
        val documentOperationArr = mutableListOf<DocumentOperationModel>()
        // A single payload of any other type aborts the whole request before anything is saved.
        for (payload in signingRequest.payloads()) {
            if (payload.payloadType() != SigningPayloadType.IDENTITY_DOCUMENT_OPERATION) {
                throw InvalidException("signing request is invalid")
            }
            val unsignedPayload = SigningIdentityDocumentOperation.decode(payload)
            val operation = unsignedPayload.operation()
            val actions = operation.actions()
            logDebug("action size: ${actions.size}")
            val operationHash = operation.hash().toHexString()
            logDebug("operation hash: $operationHash")

            val docAddress = unsignedPayload.documentAddress()

            // keep the serialised operation so it can be signed when the response is sent
            val docOperationModel =
                DocumentOperationModel()
            docOperationModel.documentAddress = docAddress.encodeHex()
            docOperationModel.operationHash = operationHash
            // The operation is kept as hex bytes together with its document address, because
            // Operation.decodeBytes needs both when the response is built.
            docOperationModel.operationHex = operation.encodeBytes().toHexString()
            documentOperationArr.add(docOperationModel)
        }

        val details = arrayListOf<Claim>()
        // A liveness requirement shows up to the callback only as a claim detail. The
        // presentations built in sendSigningResponse are typed "LivenessPresentation".
        if (signingRequest.requiresLiveness()) {
            details.add(
                Claim.Builder()
                    .setSubject("sourceImageHash")
                    .setTypes(listOf("VerifiableCredential", "LivenessCredential"))
                    .build()
            )
        }

        // save the message
        val signingRequestModel = SigningRequestModel()
        signingRequestModel.id = messageId.toHexString()
        signingRequestModel.operations.addAll(documentOperationArr)
        // The request is saved before the callback runs, so sendSigningResponse can find it by the
        // same hex message id.
        selfDao.saveSigningRequest(signingRequestModel)
        logDebug("save signingRequest id:${messageId.toHexString()}")

        // callback for developer
        val request = com.taldavex.kmp.models.SigningRequest.Builder()
            .setId(messageId.toHexString())
            .setToIdentifier(toAddress.encodeHex())
            .setFromIdentifier(fromAddress.encodeHex())
            .setDetails(details)
            .build()
        onRequest?.let { it(request) }
    }

    /**
     * signing response sign
     */
    suspend fun sendSigningResponse(signingResponse: com.taldavex.kmp.models.SigningResponse) {
        // create the signing response
        val responseBuilder =
            SigningResponseBuilder().responseTo(signingResponse.requestId().hexToByteArray())
        // A rejection is sent straight away, with no database lookup and no signing.
        if (signingResponse.status() != ResponseStatus.accepted) {
            responseBuilder.status(com.taldavex.selfsdk.kmp.message.ResponseStatus.NOT_ACCEPTABLE)

            // send the signing response
            val sendStatus = account!!.messageSend(
                PublicKey.decodeHex(signingResponse.fromIdentifier()),
                responseBuilder.finish()
            )
            logDebug("send signingResponse status:${SelfStatusName.getName(sendStatus.code())} to:${signingResponse.fromIdentifier()} - requestId:${signingResponse.requestId()}")
            return
        }
        responseBuilder.status(com.taldavex.selfsdk.kmp.message.ResponseStatus.ACCEPTED)

        val credentialArr = mutableListOf<VerifiableCredential>()
        for (item in signingResponse.credentials()) {
            // Entries with empty data are skipped rather than decoded.
            if (item.data().isNotEmpty()) {
                val cred = VerifiableCredential.decodeBytes(item.data())
                credentialArr.add(cred)
            }
        }

        // An accepted response needs the request saved by onReceivedSigningRequest. Without it
        // nothing is sent and InvalidException is thrown.
        val request = selfDao.getSigningRequest(signingResponse.requestId())
        if (request == null) {
            logDebug("can't find signing request in database id:${signingResponse.requestId()}")
            throw InvalidException("can't find signing request in database")
        }

        for (operationItem in request.operations) {
            val docAddress = PublicKey.decodeHex(operationItem.documentAddress)
            val operationHash = operationItem.operationHash
            val operationHex = operationItem.operationHex.hexToByteArray()
            val operation = Operation.decodeBytes(docAddress, operationHex)
            val payload =
                SigningIdentityDocumentOperation.create(
                    docAddress,
                    operation
                )

            // sign the operation with all consent keys to which this agent has access
            val keysForOperation =
                mutableListOf<PublicKey>() // Keep track of the successful signatures

            for (action in operation.actions()) {
                // Only actions whose description address is a PublicKey with associated keychain
                // keys are signed for. Each such key yields one presentation holding every
                // supplied credential.
                if (action.description()?.address() is PublicKey) {
                    val keyToSignWith = action.description()?.address() as PublicKey
                    val controller = action.description()?.controller()
                    val keys =
                        account!!.keychainSigningAssociatedTo(keyToSignWith)
                    if (keys.isNotEmpty()) {
                        // The holder uses the action's controller when present and otherwise falls
                        // back to the document address.
                        val holder = if (controller != null) {
                            Address.aureWithKey(controller, keyToSignWith)
                        } else {
                            Address.aureWithKey(docAddress, keyToSignWith)
                        }
                        val presentationBuilder = PresentationBuilder()
                            .presentationType(
                                arrayOf("VerifiablePresentation",
                                    "LivenessPresentation")
                            )
                            .holder(holder)
                        for (cred in credentialArr) {
                            presentationBuilder.credentialAdd(cred)
                        }
                        val presentation =
                            account!!.presentationIssue(presentationBuilder.finish())
                        responseBuilder.presentation(presentation)
                        keysForOperation.add(keyToSignWith)
                    }
                }
            }

            // If no action key applied, the first key with the invocation role on the document is
            // used. If that is also absent, the payload is still added with an empty key list.
            if (keysForOperation.isEmpty()) {
                val keys = account!!.keychainSigningAssociatedWith(
                    docAddress,
                    RoleSet(
                        arrayOf(
                            Role.INVOCATION
                        )
                    )
                )
                if (keys.isNotEmpty()) {
                    keysForOperation.add(keys.first())
                }
            }

            // Each stored operation is signed and added as a payload. One response carries every
            // operation's payload and presentations.
            account!!.identitySign(operation)
            responseBuilder.payload(payload, keysForOperation.toTypedArray())
        }

        // send the signing response
        val sendStatus = account!!.messageSend(
            PublicKey.decodeHex(signingResponse.fromIdentifier()),
            responseBuilder.finish()
        )
        logDebug("send signingResponse status:${SelfStatusName.getName(sendStatus.code())} to:${signingResponse.fromIdentifier()} - requestId:${signingResponse.requestId()}")
    }
}
