package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidException
import com.taldavex.common.exception.InvalidParameterException
import com.taldavex.common.exception.SendFailedException
import com.taldavex.kmp.models.Attachment
import com.taldavex.kmp.models.ChatMessage
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.SigningRequest
import com.taldavex.persistence.SelfDao
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.Credential
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.identity.Method
import com.taldavex.selfsdk.kmp.identity.OperationBuilder
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Chat
import com.taldavex.selfsdk.kmp.message.ChatBuilder
import com.taldavex.selfsdk.kmp.message.Content
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequest
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponseBuilder
import com.taldavex.selfsdk.kmp.message.ResponseStatus
import com.taldavex.selfsdk.kmp.message.SigningIdentityDocumentOperation
import com.taldavex.selfsdk.kmp.message.SigningRequestBuilder
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SelfNextInteractor {
    private var selfDao = SelfDao(databaseDriverFactory)

    // For callbacks
    private var onMessage: ((Message) -> Unit)? = null

    private var account: Account? = null

    /**
     * Creates an identity shared with the connection and sends it in a signing request.
     * @param signingRequest the request naming the connection to send to
     */
    suspend fun sendSigningRequest(signingRequest: SigningRequest) {
        if(account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val connection = selfDao.getConnection(signingRequest.toIdentifier()) ?: throw InvalidParameterException("can't find toAddress")
        val fromAddress = PublicKey.decodeHex(connection.myIdentifierAddress)
        val toAddress = PublicKey.decodeHex(connection.theirIdentifierAddress)

        // The callback is turned into a suspend call. A failed lookup resumes with a null
        // document, which then ends in the InvalidException branch.
        val identityDocument = suspendCoroutine<Document?> { continuation ->
            account!!.identityResolve(toAddress) { _, document -> continuation.resume(document) }
        }

        // Only the first key with the INVOCATION role is used on each side. If either side has
        // none, no identity is created and InvalidException is thrown.
        val remoteInvocationKey = identityDocument?.signingKeysWithRoles(RoleSet(arrayOf(Role.INVOCATION)))?.firstOrNull()
        val localInvocationKey = account!!.keychainSigningAssociatedWith(fromAddress, RoleSet(arrayOf(Role.INVOCATION))).firstOrNull()

        // create shared identity
        if(localInvocationKey != null && remoteInvocationKey != null) {
            val identifierKey = account!!.keychainSigningCreate()

            // The operation grants INVOCATION to both parties' keys and is signed by both the new
            // identifier key and the local invocation key it grants.
            val identityOperation = OperationBuilder().identifier(identifierKey).sequence(0).timestamp(0)
                .grantReferenced(Method.AURE, fromAddress, localInvocationKey, RoleSet(arrayOf(Role.INVOCATION)))
                .grantReferenced(Method.AURE, toAddress, remoteInvocationKey, RoleSet(arrayOf(Role.INVOCATION)))
                .signWith(identifierKey)
                .signWith(localInvocationKey)
                .finish()
            // The operation is signed into the account before the request is built, so the payload
            // carries the already-signed operation.
            account!!.identitySign(identityOperation)

            // The recipient comes from the request's identifier, not from the connection's
            // theirIdentifierAddress.
            val recipientKey = PublicKey.decodeHex(signingRequest.toIdentifier())
            val content: Content =  SigningRequestBuilder()
                .payload(SigningIdentityDocumentOperation.create(identifierKey, identityOperation))
                .requireLiveness()
                .finish()
            // The send status is only logged here. Unlike sendChatMessage, a failed send does not
            // throw.
            val status = account?.messageSend(recipientKey, content)
            logDebug("send signingRequest status:${SelfStatusName.getName(status?.code())} to:${signingRequest.toIdentifier()} - requestId:${content.id().toHexString()}")
        } else {
            throw InvalidException("")
        }
    }

    private suspend fun handleDisplayNameCredentialRequest(fromAddress: PublicKey, requestId: ByteArray, request: CredentialVerificationRequest) {
        // create credential
        val credentialKeyAddress = account!!.keychainSigningCreate()
        // Issuer and subject are the same newly created key, so the credential is self-issued.
        val credentialIssuerAddress = Address.key(credentialKeyAddress)
        val credentialSubjectAddress = Address.key(credentialKeyAddress)
        // The same timestamp is used for validFrom and for the signature time.
        val validFrom = Timestamp.now()
        val displayNameCredential: Credential = CredentialBuilder()
            .credentialType(arrayOf("VerifiableCredential", "DisplayNameCredential"))
            .credentialSubject(credentialSubjectAddress)
            .credentialSubjectClaim("displayName", "Test User")
            .issuer(credentialIssuerAddress)
            .validFrom(validFrom)
            .signWith(credentialKeyAddress, validFrom)
            .finish()

        val account2 = account!!
        // issue credential
        val displayNameVerifiableCredential: VerifiableCredential = account2.credentialIssue(displayNameCredential)

        val response: Content = CredentialVerificationResponseBuilder()
            .responseTo(requestId)
            .status(ResponseStatus.ACCEPTED)
            .credential(displayNameVerifiableCredential)
            .finish()
        val sendStatus = account?.messageSend(fromAddress, response)
        logDebug("send CredentialVerification response status:${SelfStatusName.getName(sendStatus?.code())} - to:${fromAddress.encodeHex()} - requestId:${response.id().toHexString()} ")
    }

    suspend fun sendChatMessage(toAddress: String, content: String, reference: String?, attachments: List<Attachment>): String {
        if(account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val groupIdAddressObject = getGroupAddressFromConnection(toAddress)
        val parsedToAddress = PublicKey.decodeHex(groupIdAddressObject)
        val builder = ChatBuilder().message(content)

        // An empty reference counts as no reference. A reference that is not valid hex is logged,
        // and the chat is still sent without it.
        try {
            reference?.let {
                if(it.isNotEmpty()) {
                    builder.reference(it.hexToByteArray())
                }
            }
        } catch (t: Exception) {
            Logger.e("parse reference error $reference", t)
        }

        // Attachments upload one at a time. A failed upload is left out without error, so the chat
        // can carry fewer attachments than were passed in.
        attachments.forEach { value ->
            val encryptedObject = BinaryObject.create(value.contentType(), value.content())
            val uploadStatus = suspendCoroutine<SelfStatus> { continuation ->
                account?.objectUpload(encryptedObject, false) { status -> continuation.resume(status) }
            }

            if (uploadStatus.success()) {
                builder.attach(encryptedObject)
            }
        }

        val chat = builder.finish()
        val status = account!!.messageSend(parsedToAddress, chat)

        val messageId = chat.id().toHexString()
        logDebug("send chat status:${SelfStatusName.getName(status.code())} - to:$groupIdAddressObject - messageId:$messageId")
        if(content.isNotEmpty()) {
            logDebug("sent content: $content")
        }

        // The check comes after logging, so failed sends are still logged. The notification is
        // only sent once the message went out.
        if (!status.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(status.code())}")
        }
        // send a notification with the chat summary
        val summary = chat.summary()
        // The notification result is only logged, and the message ID is returned without waiting
        // for it.
        account!!.notificationSend(parsedToAddress, summary) { notificationStatus ->
            logDebug("send chat notification status:${SelfStatusName.getName(notificationStatus.code())} - summary:$summary")
        }

        return messageId
    }

    private suspend fun onReceivedChatMessage(fromAddress: PublicKey, messageId: ByteArray, chat: Chat) {
        if(account == null) {
            throw InvalidAccountException("account is not initialized")
        }

        val attachments = mutableListOf<Attachment>()
        val encryptedObjects = chat.attachments()
        // Objects whose download fails or has no data are skipped. A missing hash is stored as an
        // empty string.
        for (encryptedObj in encryptedObjects) {
            val decryptedObject: BinaryObject? = suspendCoroutine { continuation ->
                account?.objectDownload(encryptedObj) { _, downloaded -> continuation.resume(downloaded) }
            }

            val data = decryptedObject?.data()
            if(decryptedObject != null && data != null) {
                attachments.add(
                    Attachment
                        .Builder()
                        .setData(data)
                        .setContentType(decryptedObject.mimeType())
                        .setHash((decryptedObject.hash()?.toHexString() ?: ""))
                        .build()
                )
            }
        }

        val chatMsg = ChatMessage.Builder()
            .setMessageId(messageId.toHexString())
            .setFromIdentifier(fromAddress.encodeHex())
            .setMessage(chat.message())
            .setAttachments(attachments)
            .setReference(chat.referencing()?.toHexString())
            .build()

        logDebug("received chat:${chatMsg.message()}")
        // With no listener set, the message is dropped after being logged.
        onMessage?.let { it(chatMsg) }
    }

}
