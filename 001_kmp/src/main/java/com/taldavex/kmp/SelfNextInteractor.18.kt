package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.Notification
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType
import com.taldavex.selfsdk.kmp.token.Token
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

class SelfNextInteractor {
    /**
     * Selfsdk KMP account instance.
     */
    private var account: Account? = null
    private val environment: String = ""
    private val preferenceManager: PreferenceManager = PreferenceManager()

    /**
     * Event callback function to notify the initializing SDK status.
     * listener for SDK activity
     */
    private var onStatus: ((Long) -> Unit)? = null

    /**
     * Event callback function to notify incoming messages.
     * listener for SDK activity
     */
    private var onMessage: ((Message) -> Unit)? = null

    suspend fun sendReceipt(receipt: com.taldavex.kmp.models.Receipt): String?{
        val toAddress = receipt.toIdentifier()
        val groupAddress = getGroupAddressFromConnection(toAddress)
        // Nothing is built or sent when both lists are empty, and the caller gets an empty string
        // instead of a message id.
        if (receipt.delivered().isEmpty() && receipt.read().isEmpty()) return ""

        val builder = com.taldavex.selfsdk.kmp.message.ReceiptBuilder()
        // Each id is parsed on its own, so a blank or non-hex entry is skipped or logged without
        // dropping the others.
        receipt.delivered().forEach {
            try {
                if (it.trim().isNotEmpty()) {
                    builder.delivered(it.hexToByteArray())
                }
            } catch (ex: Exception) {
                Logger.e("parse hex failed $it", ex)
            }
        }

        receipt.read().forEach {
            try {
                if (it.trim().isNotEmpty()) {
                    builder.read(it.hexToByteArray())
                }
            } catch (ex: Exception) {
                Logger.e("parse hex failed $it", ex)
            }
        }

        val content = builder.finish()

        // With no account, nothing is sent and the status logs as null, but the content id below
        // is still returned.
        val sendStatus = account?.messageSend(PublicKey.decodeHex(groupAddress), content)

        logDebug("send receipt status:" + SelfStatusName.getName(sendStatus?.code()) + " - to:" + groupAddress + " \ndelivered:" + receipt.delivered() + " \nread:" + receipt.read())

        // The id comes from the locally built content, so it exists whether or not the send
        // succeeded.
        return content.id().toHexString()
    }

    private suspend fun onReceivedReceipt(toAddress:PublicKey, fromAddress:PublicKey, messageId:ByteArray, receipt: com.taldavex.selfsdk.kmp.message.Receipt){
        // Empty ids are dropped before hex encoding so callers never see blank entries.
        val deliveredIds = receipt.delivered().filter { it.isNotEmpty() }.map { it.toHexString() }
        val readIds = receipt.read().filter { it.isNotEmpty() }.map { it.toHexString() }

        logDebug("received receipt from:" + fromAddress.encodeHex() + "\ndelivered:" + deliveredIds + "\nread:" + readIds)

        val receiptMsg = com.taldavex.kmp.models.Receipt.Builder()
            .setToIdentifier(toAddress.encodeHex())
            .setFromIdentifier(fromAddress.encodeHex())
            .setRead(readIds)
            .setDelivered(deliveredIds)
            .build()

        // Receipts go out through the same callback as chat messages, so the receipt model has to
        // be a Message subtype.
        onMessage?.invoke(receiptMsg)

    }

    fun decryptNotification(forAddress:String, payload:String): Notification? {
        // Fails with a named exception instead of the NullPointerException the later !! would
        // raise.
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val notification = account!!.notificationReceive(com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey.decodeHex(forAddress), payload)
        val contentSummary = notification.contentSummary()
        val descriptions = contentSummary.descriptions()
        // Only the first description is used, and a summary with none yields null instead of a
        // notification.
        if (descriptions.isEmpty()){
            logDebug("decrypt push notification failed id:" + notification.id().toHexString())
            return null
        }
        val description = descriptions.first()

        logDebug("decrypt push notification id:" + notification.id().toHexString() + " - type:" + description.descriptionType().name)

        // Only chat messages carry text, and every other type, or a null chat message, gets an
        // empty message.
        var msg = ""
        when(description.descriptionType()) {
            ContentSummaryDescriptionType.CHAT_MESSAGE -> {
                msg = description.chatMessage() ?: ""
            }
        }
        return Notification.Builder().setId(notification.id().toHexString())
            .setType(description.descriptionType().name)
            .setMessage(msg)
            .setFromIdentifier(notification.fromAddress().encodeHex())
            .build()
    }

    suspend fun sendTestAgreement(address: String){
        val groupAddress = getGroupAddressFromConnection(address)

        val terms = "hello".encodeToByteArray()
        val termsResource = com.taldavex.selfsdk.kmp.asset.BinaryObject.create("text/plain", terms)

        // Each call creates four new signing keys. The identifier key and every granted key all
        // sign the operation.
        val signingAddress = account!!.keychainSigningCreate()
        val identifierAddress = account!!.keychainSigningCreate()
        val invocationAddress = account!!.keychainSigningCreate()
        val assertionAddress = account!!.keychainSigningCreate()

        val subject = com.taldavex.selfsdk.kmp.credential.Address.aure(identifierAddress)
        val issuer = com.taldavex.selfsdk.kmp.credential.Address.aure(identifierAddress)

        val operation = com.taldavex.selfsdk.kmp.identity.OperationBuilder()
            .identifier(identifierAddress)
            .sequence(0)
            .timestamp(0)
            .grantEmbeddedSigning(invocationAddress,
                RoleSet(arrayOf(Role.INVOCATION)))
            .grantEmbeddedSigning(assertionAddress,
                RoleSet(arrayOf(Role.ASSERTION)))
            .grantEmbeddedSigning(signingAddress,
                RoleSet(arrayOf(Role.VERIFICATION, Role.AUTHENTICATION, Role.MESSAGING)))
            .signWith(identifierAddress)
            .signWith(invocationAddress)
            .signWith(assertionAddress)
            .signWith(signingAddress)
            .finish()

        // The execution result callback is ignored.
        account!!.identityExecute(operation) { }

        account!!.objectStore(termsResource)
        // Suspends until the upload callback fires. It must fire exactly once, because a second
        // resume on the same continuation throws IllegalStateException.
        val status: SelfStatus = suspendCoroutine{ continuation ->
            account!!.objectUpload(termsResource, false){ result ->
                // resume routine with result value
                continuation.resume(result)
            }
        }

        val claims = hashMapOf<String, Any>()

        // Throws if the stored object has no hash.
        claims["termsHash"] = termsResource.hash()!!.toHexString()

        val myParty = hashMapOf<String, String>()
        myParty["type"] = "signatory"
        myParty["id"] = subject.toString()
        claims["parties"] = arrayOf(myParty)


        // Subject and issuer are the same identifier, and the credential is signed with the key
        // granted the ASSERTION role.
        val arazzoUnsignedCredential = com.taldavex.selfsdk.kmp.credential.CredentialBuilder()
            .credentialType(arrayOf("VerifiableCredential", "AgreementCredential"))
            .credentialSubject(subject)
            .credentialSubjectClaims(claims)
            .issuer(issuer)
            .validFrom(com.taldavex.selfsdk.kmp.time.Timestamp.now())
            .signWith(assertionAddress, com.taldavex.selfsdk.kmp.time.Timestamp.now())
            .finish()

        val signedArazzoCredentials = account!!.credentialIssue(arazzoUnsignedCredential)

        // The holder pairs the identifier with the key granted verification, authentication and
        // messaging.
        val arazzoUnsignedPresentation = com.taldavex.selfsdk.kmp.credential.PresentationBuilder()
            .presentationType(arrayOf("VerifiablePresentation", "AgreementPresentation"))
            .holder(com.taldavex.selfsdk.kmp.credential.Address.aureWithKey(identifierAddress, signingAddress))
            .credentialAdd(signedArazzoCredentials)
            .finish()

        val signedPresentation = account!!.presentationIssue(arazzoUnsignedPresentation)

        val request = com.taldavex.selfsdk.kmp.message.CredentialVerificationRequestBuilder()
            .credentialType(arrayOf("VerifiableCredential", "AgreementCredential"))
            .evidence("terms", termsResource)
            .proof(signedPresentation)
            .integrityCheck()
            .expires(com.taldavex.selfsdk.kmp.time.Timestamp.now()+3600)
            .finish()

        val sendStatus = account!!.messageSend(PublicKey.decodeHex(groupAddress), request)
        logDebug("send agreement status:" + SelfStatusName.getName(sendStatus.code()) + " - to:" + address)
    }

    private fun setupAfterConnectedResult(trimmedPath: String, status: com.taldavex.selfsdk.kmp.error.SelfStatus, token: Token) {
        logDebug("account register " + SelfStatusName.getName(status.code()))
        // Registration is persisted only on success, so a failed attempt leaves the saved status
        // untouched.
        if (status.success()) {
            preferenceManager.saveRegistrationStatus(trimmedPath)
        }
    }

    private fun onInitDisconnected(reason: com.taldavex.selfsdk.kmp.error.SelfStatus?) {
        logDebug("KMP: $environment disconnected " + SelfStatusName.getName(reason?.code()))
        // A null reason is reported to the listener as code 0.
        onStatus?.invoke(reason?.code() ?: 0)
    }

    private fun onInitAcknowledgement(reference: com.taldavex.selfsdk.kmp.event.Reference) {
        logDebug("KMP: onAcknowledgement ref:" + reference.id().toHexString())
    }

    private fun onInitError(reference: com.taldavex.selfsdk.kmp.event.Reference, error: com.taldavex.selfsdk.kmp.error.SelfStatus) {
        logDebug("KMP: onError ref:" + reference.id().toHexString() + " - code:" + error.code() + " - " + error.errorMessage())
    }

    private fun onInitCommit(commit: com.taldavex.selfsdk.kmp.event.Commit) {
        logDebug("KMP onCommit from:" + commit.fromAddress().encodeHex())
    }

    private fun onInitKeyPackage(keyPackage: com.taldavex.selfsdk.kmp.event.KeyPackage) {
        // Work is launched on the interactor scope so the SDK callback returns without waiting for
        // it.
        interactorScope.launch  {
            configureStatusKeyPackage(keyPackage)
        }
    }

    private fun onInitMessage(message: com.taldavex.selfsdk.kmp.event.Message) {
        interactorScope.launch {
            configureStatusMessage(message)
        }
    }

    private fun onInitProposal(proposal: com.taldavex.selfsdk.kmp.event.Proposal) {
        logDebug("KMP: onProposal from:" + proposal.fromAddress().encodeHex())
    }

    private fun onInitWelcome(welcome: com.taldavex.selfsdk.kmp.event.Welcome) {
        interactorScope.launch {
            configureStatusWelcome(welcome)
        }
    }
}
