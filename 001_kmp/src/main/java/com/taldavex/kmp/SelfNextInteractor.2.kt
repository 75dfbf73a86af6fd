package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.StatusEnum
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.account.LogLevel
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.event.Welcome
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Chat
import com.taldavex.selfsdk.kmp.message.ContentType
import com.taldavex.selfsdk.kmp.message.CredentialPresentationRequest
import com.taldavex.selfsdk.kmp.message.CredentialPresentationResponse
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequest
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponse
import com.taldavex.selfsdk.kmp.message.Introduction
import com.taldavex.selfsdk.kmp.message.Receipt
import com.taldavex.selfsdk.kmp.message.SigningRequest
import com.taldavex.selfsdk.kmp.message.SigningResponse
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.delay
import kotlin.text.toHexString

class SelfNextInteractor {

    private lateinit var environment: String
    private lateinit var rpcAddress: String
    private lateinit var objectAddress: String
    private lateinit var messageAddress: String
    private lateinit var applicationAddress: String
    private lateinit var selfNextDbPath: String

    private var isRunSetup = false

    private var onStatus: ((status: Long) -> Unit)? = null
    private var account: Account? = null
    private val configureAccountRetry = atomic(0)

    // sent requests keyed by hex request id
    private val sentMessages = mutableMapOf<String, SentMessage>()

    internal suspend fun initAccount() {
        logDebug("initAccount notNull:${(account != null)} retry:${configureAccountRetry.value}")
        // A retry value above zero means another call is already inside the loop below, so this
        // call returns instead of configuring a second Account.
        if (account != null || configureAccountRetry.value > 0) return

        // Set before the loop so concurrent callers see the attempt in progress. Starting at 1
        // with a limit of 3 gives at most two attempts, e.g. 1 then 2, then stop at 3.
        configureAccountRetry.value = 1
        while (account == null && configureAccountRetry.value < 3) {
            logDebug("try to configure $environment account:$configureAccountRetry")
            try{
                account = Account()
                val status = account?.configure(
                    selfNextDbPath, getSdkStorageKey(), rpcAddress, objectAddress, messageAddress, LogLevel.INFO, {
                        logDebug("KMP: ${environment} connected")
                        // Status 0 means connected. The disconnect and exception paths report -1.
                        onStatus?.invoke(0L)

                        setupAfterConnected()
                    },{ reason ->
                        logDebug("KMP: ${environment} disconnected")
                        // Cleared on every disconnect so the next connected callback runs the
                        // post-connect setup again.
                        isSetupAfterConnectedCalled = false

                        // disconnected
                        if (reason.code() != SelfStatusName.CLIENT_USER_TERMINATED) {
                            environmentAvailableEvent("error",environment)
                            onStatus?.invoke(-1L)
                        }
                    },{ reference ->
                        // sent
                        logDebug("KMP: ${environment} sent message")
                    }, { reference, error ->
                        // sending failed
                        logDebug("KMP: ${environment} message $reference sending failed")

                    }, { commit ->
                        // commit
                        logDebug("KMP: ${environment} publish commit")
                        groupPublishCommit(commit)
                    }, { keyPackage ->
                        // keyPackage
                        logDebug("KMP: ${environment} publish keyPackage")
                        groupPublishKeyPackage(keyPackage)
                    }, { message ->
                        // message received
                        val from = message.fromAddress().encodeHex()
                        logDebug("KMP: ${environment} receive message from $from")
                        // group message
                        if (message.toAddress().type() == AddressType.GROUP) {
                            groupReceiveMessage(message)
                        }
                        // individual message
                        else {
                            // handle standard message
                            receiveEnvelopeContent(message)
                        }
                    }, { proposal ->
                        // proposal
                        groupReceiveProposal(proposal)
                    }, { welcome ->
                        // welcome
                        groupReceiveWelcome(welcome)
                    }, { integrity ->
                        // integrity
                        groupReceiveIntegrity(integrity);
                        // The integrity callback must return an attestation result. This always
                        // lets processing continue.
                        Attestation.CONTINUE

                    }
                )
                logDebug("account $environment configure status:${SelfStatusName.getName(status?.code())}")
                if (status?.success() == true) {
                    // Skips the increment. The loop then ends because account is no longer null.
                    continue
                } else {
                    // A failed configure drops the Account so the loop condition tries again after
                    // the pause.
                    account = null
                    delay(3000)
                }
            }
           catch (e: Exception) {
                // An exception counts as a failed attempt: it reports -1, drops the Account and
                // waits like a failed status.
                Logger.e("account configure $environment", e)
                onStatus?.invoke(-1L)
                account = null
                delay(3000)
            }
            // Only failed attempts reach here. This is what bounds the loop when configure keeps
            // failing.
            configureAccountRetry.incrementAndGet()
        }
        logDebug("initAccount reset retry")
        // Reset after success or after both attempts fail, so a later call is not blocked by the
        // in-progress guard.
        configureAccountRetry.value = 0
    }

    suspend fun closeAccount() {
        try {
            logDebug("closing account $environment")

            // Null-safe, so closing without an account only resets the state below.
            account?.destroyAccount()

            account = null
            // Cleared so setup runs again once a new account connects.
            isRunSetup = false
            delay(500)
        } catch (e: Exception) {
            Logger.e("close account $environment error", e)
        }
    }

    private suspend fun handleReceivedKeyPackage(
        keyPackage: com.taldavex.selfsdk.kmp.crypto.KeyPackage,
        outOfBand: Boolean,
    ) : PublicKey? {
        logDebug("received keyPackage from: ${keyPackage.fromAddress().encodeHex()}")
        return sendConnectionEstablish(keyPackage, outOfBand)
    }

    private suspend fun handleReceivedWelcome(welcome: Welcome) {
        logDebug("received welcome from: ${welcome.fromAddress().encodeHex()}")

        sendConnectionAccept(welcome)
    }

    private suspend fun handleReceivedMessage(message: com.taldavex.selfsdk.kmp.event.Message) {
        val messageId = message.id().toHexString()
        val content = message.content()
        logDebug("received message id:$messageId - type:${content.contentType()} - from:${message.fromAddress().encodeHex()} - to:${message.toAddress().encodeHex()}")

        when (content.contentType()) {
            ContentType.DISCOVERY_REQUEST -> {
                sendDiscoveryResponse(content.id(), message.fromAddress(),StatusEnum.accepted)
            }
            ContentType.DISCOVERY_RESPONSE -> {

            }
            ContentType.CHAT -> {
                val chat = Chat.decode(content)
                onReceivedChatMessage(message.fromAddress(), content.id(), chat)
            }
            ContentType.RECEIPT -> {
                val receipt = Receipt.decode(content)
                onReceivedReceipt(message.toAddress(), message.fromAddress(), content.id(), receipt)
            }
            ContentType.ACCOUNT_PAIRING_REQUEST -> {
                logDebug("received account pairing request")
            }
            ContentType.ACCOUNT_PAIRING_RESPONSE -> {
                logDebug("received account pairing response")
            }
            ContentType.CUSTOM -> {

            }
            ContentType.CREDENTIAL_VERIFICATION_REQUEST -> {
                val verificationRequest = CredentialVerificationRequest.decode(content)
                onReceivedCredentialVerificationRequest(
                    message.fromAddress(),
                    message.toAddress(),
                    content.id(),
                    verificationRequest
                )
            }
            ContentType.CREDENTIAL_VERIFICATION_RESPONSE -> {
                val verificationResponse = CredentialVerificationResponse.decode(content)
                // sentMessages is keyed by the hex request id, so responseTo must be hex-encoded
                // the same way to find the original request.
                val requestId = verificationResponse.responseTo().toHexString()

                val status = verificationResponse.status()
                val error = verificationResponse.errorMessage()

                val sentMessage = sentMessages[requestId]

                logDebug("verificationResponse status:$status - error:$error - requestId:$requestId")
                verificationResponse.credentials().forEach {
                    logDebug("credential: ${it.credentialType().toList()}\n${it.credentialSubjectClaims()}")
                }
                logDebug("sentMessage name:${sentMessage?.name} - trackId:${sentMessage?.trackId}")
                // With no match, all tracked requests are logged to help trace which id was
                // expected.
                if(sentMessage==null){
                    logDebug("debug print all sentMessages:${sentMessages.size}")
                    sentMessages.forEach{ba ->
                        logDebug("key:${ba.key} - ${ba.value}")
                    }
                }


                // A null sentMessage (unknown request id) falls through to the generic
                // verification handler.
                when (sentMessage?.name) {

                    SentMessage.PHONE_VERIFICATION -> onReceivedPhoneVerificationResponse(
                        sentMessage.trackId,
                        verificationResponse
                    )
                    SentMessage.EMAIL_VERIFICATION -> onReceivedEmailVerificationResponse(
                        sentMessage.trackId,
                        verificationResponse
                    )
                    SentMessage.EMAIL_CODE -> onReceivedEmailVerificationCodeResponse(
                        sentMessage.trackId,
                        verificationResponse
                    )
                    SentMessage.PHONE_CODE -> onReceivedPhoneVerificationCodeResponse(
                        sentMessage.trackId,
                        verificationResponse
                    )
                    SentMessage.LIVENESS_VERIFICATION -> onReceivedLivenessVerificationResponse(
                        sentMessage.trackId,
                        verificationResponse
                    )
                    SentMessage.CREDENTIALS_EXCHANGE -> onReceivedCredentialsExchangeResponse(
                        sentMessage.trackId,
                        verificationResponse
                    )
                    else -> {
                        onReceivedVerificationResponse(verificationResponse)
                    }
                }
            }
            ContentType.CREDENTIAL_PRESENTATION_REQUEST -> {
                val presentationRequest = CredentialPresentationRequest.decode(content)
                // This passes message.id(), unlike the verification request branch above, which
                // passes content.id().
                onReceivedCredentialPresentationRequest(
                    message.toAddress(),
                    message.fromAddress(),
                    message.id(),
                    presentationRequest
                )
            }
            ContentType.CREDENTIAL -> {

            }
            ContentType.CREDENTIAL_PRESENTATION_RESPONSE -> {
                val presentationResponse = CredentialPresentationResponse.decode(content)
                onReceivedCredentialPresentationResponse(
                    message.toAddress(),
                    message.fromAddress(),
                    message.id(),
                    presentationResponse
                )
            }

            ContentType.INTRODUCTION -> {
                val introduction = Introduction.decode(content)
                handleReceivedIntroduction(message.toAddress(), message.fromAddress(), introduction)
            }
            ContentType.SIGNING_REQUEST -> {
                logDebug("received signing request")
                val signingRequest = SigningRequest.decode(content)
                onReceivedSigningRequest(
                    message.toAddress(),
                    message.fromAddress(),
                    message.id(),
                    signingRequest
                )
            }
            ContentType.SIGNING_RESPONSE -> {
                logDebug("received signing response")
                SigningResponse.decode(content)

            }
        }
    }

    private suspend fun setupSystemConnections() {
        logDebug("start setupSystemConnections")
        // If no messaging address resolves for the application address, no connection negotiation
        // is sent.
        getMessagingAddress(applicationAddress)?.let {
            var relayAddress = it.encodeHex()
            sendConnectionNegotiate(relayAddress)
        }
    }
}
