/*
 * Wraps one SDK Account for either the sandbox or the production environment. The constructor
 * picks the endpoints, opens the local SelfDao store and starts account configuration on a
 * background coroutine. Once the relay connects, the account registers if it needs to and
 * negotiates a connection with one of the application's messaging addresses. Incoming SDK events
 * then reach handleReceivedMessage, which decodes each content type and passes it to an onReceived
 * handler; that handler builds an app-level model and calls onMessage, onRequest or onResponse.
 * Outgoing verification requests are recorded in the shared sentMessages map under their hex
 * request id, so a CredentialVerificationResponse can be routed back by its responseTo id.
 * Connection state, such as group and identifier addresses, lives in SelfDao rows keyed by the
 * peer's hex address.
 */
package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.Platform
import com.taldavex.kmp.models.Message
import com.taldavex.persistence.SelfDao
import com.taldavex.persistence.model.SelfAccountModel
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import java.security.SecureRandom
import kotlin.random.Random
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import com.taldavex.common.StatusEnum
import com.taldavex.common.Utils
import com.taldavex.common.exception.CredentialNotFoundException
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidException
import com.taldavex.common.exception.InvalidParameterException
import com.taldavex.common.exception.SelfException
import com.taldavex.common.exception.SendFailedException
import com.taldavex.common.toRFC3339String
import com.taldavex.kmp.models.Attachment
import com.taldavex.kmp.models.ChatMessage
import com.taldavex.kmp.models.Claim
import com.taldavex.kmp.models.Credential
import com.taldavex.kmp.models.CredentialRequest
import com.taldavex.kmp.models.CredentialResponse
import com.taldavex.kmp.models.CredentialsByType
import com.taldavex.kmp.models.DataObject
import com.taldavex.kmp.models.DiscoveryData
import com.taldavex.kmp.models.Notification
import com.taldavex.kmp.models.ResponseStatus
import com.taldavex.kmp.models.SecurityCodeRequest
import com.taldavex.kmp.models.SecurityCodeResponse
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.kmp.models.VerificationResponse
import com.taldavex.persistence.model.ConnectionModel
import com.taldavex.persistence.model.DocumentOperationModel
import com.taldavex.persistence.model.SigningRequestModel
import com.taldavex.selfsdk.kmp.account.LogLevel
import com.taldavex.selfsdk.kmp.channel.*
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.Presentation
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.crypto.KeyPackage
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.event.AnonymousMessage
import com.taldavex.selfsdk.kmp.event.Flag
import com.taldavex.selfsdk.kmp.event.FlagSet
import com.taldavex.selfsdk.kmp.event.Integrity
import com.taldavex.selfsdk.kmp.event.QrEncoding
import com.taldavex.selfsdk.kmp.event.Welcome
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.identity.Method
import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.identity.OperationBuilder
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.AddressType
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Chat
import com.taldavex.selfsdk.kmp.message.ChatBuilder
import com.taldavex.selfsdk.kmp.message.ComparisonOperator
import com.taldavex.selfsdk.kmp.message.Content
import com.taldavex.selfsdk.kmp.message.ContentSummary
import com.taldavex.selfsdk.kmp.message.ContentSummaryDescriptionType
import com.taldavex.selfsdk.kmp.message.ContentType
import com.taldavex.selfsdk.kmp.message.CredentialPresentationDetailParameter
import com.taldavex.selfsdk.kmp.message.CredentialPresentationRequest
import com.taldavex.selfsdk.kmp.message.CredentialPresentationRequestBuilder
import com.taldavex.selfsdk.kmp.message.CredentialPresentationResponse
import com.taldavex.selfsdk.kmp.message.CredentialPresentationResponseBuilder
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequest
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequestBuilder
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponse
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponseBuilder
import com.taldavex.selfsdk.kmp.message.DiscoveryRequest
import com.taldavex.selfsdk.kmp.message.DiscoveryRequestBuilder
import com.taldavex.selfsdk.kmp.message.DiscoveryResponseBuilder
import com.taldavex.selfsdk.kmp.message.Introduction
import com.taldavex.selfsdk.kmp.message.IntroductionBuilder
import com.taldavex.selfsdk.kmp.message.Receipt
import com.taldavex.selfsdk.kmp.message.SigningIdentityDocumentOperation
import com.taldavex.selfsdk.kmp.message.SigningPayloadType
import com.taldavex.selfsdk.kmp.message.SigningRequest
import com.taldavex.selfsdk.kmp.message.SigningRequestBuilder
import com.taldavex.selfsdk.kmp.message.SigningResponse
import com.taldavex.selfsdk.kmp.message.SigningResponseBuilder
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.platform.Push
import com.taldavex.selfsdk.kmp.time.Timestamp
import com.taldavex.selfsdk.kmp.token.Token
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.text.toHexString
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * environment selects the endpoint set through ServerAddress.update, and sandbox picks the sandbox
 * or the production member of that set. storagePath decides where both databases live.
 * preferenceManager keeps the realm key, the per-path registration flag and the token between
 * runs.
 */
class SelfNextInteractor(
    environment: String,
    sandbox: Boolean,
    storagePath: String,
    preferenceManager: PreferenceManager,
) {
    val preferenceManager: PreferenceManager
    /**
     * Assigned in the init block. If the first SelfDao construction throws IllegalStateException,
     * the realm file is cleaned and a second instance takes its place.
     */
    var selfDao: SelfDao

    // For callbacks
    /**
     * Event callback function to notify the initializing SDK status.
     * listener for SDK activity
     */
    var onStatus: ((Long) -> Unit)? = null
    /**
     * Invoked by sendConnectionNegotiate when the target already has a group and is one of the
     * application document's messaging addresses.
     */
    var onRelayConnect: (() -> Unit)? = null
    /**
     * Event callback function to notify incoming messages.
     * listener for SDK activity
     */
    var onMessage: ((Message) -> Unit)? = null
    /**
     * callback invoked with the requests received by this interactor
     */
    var onRequest: ((Message) -> Unit)? = null
    /**
     * Receives the response models built by the verification, presentation and document handlers.
     * Each handler drops its result without error when this is null.
     */
    var onResponse: ((Message) -> Unit)? = null
    /**
     * Queried by sendIntroduction with the keys displayName and avatarImage. A result that is not
     * a String, or not a ByteArray, counts as absent.
     */
    var onInfoRequest: ((String) -> Any?)? = null
    /**
     * Called with the sender's hex address and a one-entry map. The entry is displayName,
     * avatarImage bytes, or sandboxIntegration merged with the remote sandbox and production
     * addresses.
     */
    var onInfoResponse: ((String, Map<String, Any>) -> Unit)? = null
    /**
     * One-shot. sendConnectionAccept calls it with the group address hex, then sets it back to
     * null. The hex is empty when the connection never got a group.
     */
    var onConnectionAccepted: ((String) -> Unit)? = null
    /**
     * One slot shared by verifyLiveness, the liveness handler and the credentials-exchange
     * handler. Each handler invokes it once and clears it, so a second caller that is waiting at
     * the same time replaces the first caller's callback.
     */
    var onVerificationResponse: ((Array<VerifiableCredential>) -> Unit)? = null
    /**
     * Told of success or failure in sendCredentialsExchangeFromOtherEnv before that method's
     * continuation resumes.
     */
    private val listener = SelfNextInteractorListener()
    /**
     * Keyed by the peer hex address passed to sendConnectionNegotiate, holding the info map given
     * there. sendIntroduction reads identifierAddress and aliasCredential from it. The extra key
     * sandboxIntegration holds this side's identifier and multirole addresses after an
     * introduction has been sent.
     */
    private var cachedInfos: MutableMap<String, Map<String, Any>> = mutableMapOf()

    val storagePath: String
    val environment: String
    val sandbox: Boolean

    /**
     * 0 means idle. initAccount sets it to 1 on entry and counts attempts upward, and it returns
     * early while the value is nonzero.
     */
    private val configureAccountRetry: AtomicInt = atomic(0)

    /**
     * Selfsdk KMP account instance.
     */
    var account: Account? = null

    /**
     * Resolved in init to ":memory:" or to a path ending in selfnext.db, then passed to
     * Account.configure.
     */
    var selfNextDbPath: String = ""

    /**
     * Each of these five addresses is the sandbox or the production constant, chosen in init from
     * the sandbox flag.
     */
    var rpcAddress: String
    var objectAddress: String
    var messageAddress: String
    var applicationAddress: String
        private set
    /**
     * Decoded as an exchange public key when sendIntroduction issues the push token.
     */
    var providerAddress: String

    /**
     * Keeps setupAfterConnected from running twice for one connection. It is cleared on
     * disconnect, on a failed registration and by closeAccount.
     */
    private var isRunSetup: Boolean = false
    /**
     * Set to true by registrationStatus once a backup image is found. Nothing in this class sets
     * it back to false.
     */
    private var _registrationStatus: Boolean = false

    /**
     * The order matters here. ServerAddress.update must run before the address constants are read,
     * and selfDao must exist before initAccount runs, because getSdkStorageKey reads the self
     * account from it.
     */
    init {
        this.selfNextDbPath = ""
        this.environment = environment
        this.sandbox = sandbox
        this.storagePath = storagePath
        this.preferenceManager = preferenceManager

        //setup endpoints depending on the environment
        ServerAddress.update(this.environment)

        this.logDebug("debug endpoints\nProd ${ServerAddress.SELF_RPC_ADDRESS} - ${ServerAddress.SELF_OBJECT_ADDRESS} - ${ServerAddress.SELF_MESSAGE_ADDRESS}\napp:${ServerAddress.SELF_APPLICATION_ADDRESS} - provider:${ServerAddress.SELF_PROVIDER_ADDRESS}\nSandbox ${ServerAddress.SELF_SANDBOX_RPC_ADDRESS} - ${ServerAddress.SELF_SANDBOX_OBJECT_ADDRESS} - ${ServerAddress.SELF_SANDBOX_MESSAGE_ADDRESS}\napp:${ServerAddress.SELF_SANDBOX_APPLICATION_ADDRESS} - provider:${ServerAddress.SELF_SANDBOX_PROVIDER_ADDRESS}")

        // A true sandbox flag selects the SELF_SANDBOX_* constant and false selects the production
        // one. The same choice is repeated for all five addresses below.
        this.rpcAddress = if (this.sandbox) {
            ServerAddress.SELF_SANDBOX_RPC_ADDRESS
        } else {
            ServerAddress.SELF_RPC_ADDRESS
        }

        this.objectAddress = if (this.sandbox) {
            ServerAddress.SELF_SANDBOX_OBJECT_ADDRESS
        } else {
            ServerAddress.SELF_OBJECT_ADDRESS
        }

        this.messageAddress = if (this.sandbox) {
            ServerAddress.SELF_SANDBOX_MESSAGE_ADDRESS
        } else {
            ServerAddress.SELF_MESSAGE_ADDRESS
        }

        this.applicationAddress = if (this.sandbox) {
            ServerAddress.SELF_SANDBOX_APPLICATION_ADDRESS
        } else {
            ServerAddress.SELF_APPLICATION_ADDRESS
        }

        this.providerAddress = if (this.sandbox) {
            ServerAddress.SELF_SANDBOX_PROVIDER_ADDRESS
        } else {
            ServerAddress.SELF_PROVIDER_ADDRESS
        }

        this.logDebug("Environment ${this.environment}")

        //setup storagePath
        val env = if (this.sandbox) "sandbox" else "prod"
        // There are three cases. A path containing ":memory:" anywhere gives an in-memory SDK
        // database. An existing path gets selfsdk/<env>/pds under it, so "/data/x/" in sandbox
        // becomes "/data/x/selfsdk/sandbox/pds/selfnext.db". Any other path is treated as a name
        // under the root directory, so "user1/" in production becomes
        // "<root>/selfsdk/prod/pds/user1/selfnext.db". The directory is created in the last two
        // cases.
        this.selfNextDbPath = if (storagePath.contains(":memory:")) {
            ":memory:"
        } else if (Platform.existFileOrDirectory(storagePath)) {
            val dbFilePath = "${storagePath.removeSuffix("/")}/selfsdk/$env/pds"
            Platform.createDirectory(dbFilePath)
            "$dbFilePath/selfnext.db"
        } else {
            val dbFilePath = "${preferenceManager.getRootFileDirectory()}/selfsdk/$env/pds/${storagePath.removeSuffix("/").removePrefix("/")}"
            Platform.createDirectory(dbFilePath)
            "$dbFilePath/selfnext.db"
        }

        this.logDebug("storage path: ${this.selfNextDbPath}")

        // Applies the same directory rules as selfNextDbPath but without the ":memory:" case.
        // SelfDao therefore gets a directory path even when the SDK database is in memory.
        val filePath = if (Platform.existFileOrDirectory(storagePath)) {
            "${storagePath.removeSuffix("/")}/selfsdk/$env/pds"
        } else {
            "${preferenceManager.getRootFileDirectory()}/selfsdk/$env/pds/${storagePath.removeSuffix("/").removePrefix("/")}"
        }

        // If the retry in the catch block throws IllegalStateException again, nothing catches it
        // and it escapes the constructor.
        try {
            //init realm
            val realmKey = getKeyForRealm()
            this.selfDao = SelfDao(realmKey, filePath)

            this.setupAfterInitialize(this.environment)
        } catch (ex: IllegalStateException) {
            Logger.e("init realm error", ex)
            // Runs between the failed SelfDao construction and the retry. The retry reuses the
            // same realm key from preferences.
            SelfDao.cleanRealmFile()
            //init realm
            val realmKey = getKeyForRealm()
            this.selfDao = SelfDao(realmKey, filePath)

            this.setupAfterInitialize(this.environment)
        }

        // Account setup runs off the constructor thread. Callers cannot assume account is non-null
        // right after construction.
        interactorScope.launch(Dispatchers.IO) {
            initAccount()
        }
    }

    /**
     * Adds a "sandbox " prefix on sandbox instances. Production messages are logged unchanged.
     */
    fun logDebug(msg: String) {
        if (this.sandbox) {
            Logger.d("sandbox $msg")
        } else {
            Logger.d(msg)
        }
    }

    private fun setupAfterInitialize(environment: String) {
        logDebug("SelfNextInteractor setup completed")
    }

    /**
     * Runs on every connect callback. In production, when no registration flag is stored, it
     * registers first and re-enters itself from the callback after saving the token and the flag.
     * Otherwise, and on that re-entry, it waits one second and negotiates the system connection.
     * Sandbox instances skip registration entirely.
     */
    private fun setupAfterConnected() {
        if (isRunSetup) return
        isRunSetup = true

        val trimmedPath = storagePath.removeSuffix("/")
        // Registration is tracked per storage path with its trailing slash removed, so "a/" and
        // "a" share one flag.
        if (!sandbox && !preferenceManager.getRegistrationStatus(trimmedPath)) {
            account!!.register(null) { status, token ->
                if (status.code() != SelfStatusName.SUCCESS) {
                    Logger.e("SelfNext register account error, ${status.description()}")
                    // Cleared so the next connect callback tries registration again.
                    isRunSetup = false

                    if (onStatus != null) {
                        interactorScope.launch(Dispatchers.Main) {
                            // Reports 0 on the main dispatcher, which is the same value the
                            // connect callback reports.
                            onStatus!!.invoke(0)
                        }
                    }
                    return@register
                }

                token?.let {
                    preferenceManager.setToken(trimmedPath, it.value())
                }

                preferenceManager.setRegistrationStatus(trimmedPath, true)

                // Reset before re-entering, because the guard at the top would otherwise return at
                // once.
                isRunSetup = false
                setupAfterConnected()
            }
            return
        }

        interactorScope.launch(Dispatchers.IO) {
            // A fixed one-second pause before the system connection is negotiated.
            delay(1000)
            setupSystemConnections()
        }
    }

    /**
     * Returns the 64-byte realm key stored in preferences. On first use it generates a random key
     * and saves it, so later runs get the same key as long as the preference survives.
     */
    private fun getKeyForRealm(): ByteArray {
        //get sdk realm key first
        var key = preferenceManager.getRealmKey()
        if (key == null) {
            key = ByteArray(64).also { SecureRandom().nextBytes(it) }
            preferenceManager.saveRealmKey(key)
            this.logDebug("SdkRealmKey generate new")
        }
        return key
    }

    /**
     * Returns the key passed to Account.configure. It is 20 random bytes, stored as a 40-character
     * hex string in the self account row, created once and then reused.
     */
    private fun getSdkStorageKey(): ByteArray {
        // A missing row gets a fresh SelfAccountModel. That model is saved only if a key has to be
        // generated.
        val selfAccount = selfDao.getSelfAccount() ?: SelfAccountModel()

        if (selfAccount.sdkStorageKey.isEmpty()) {
            val key = ByteArray(20).also { SecureRandom().nextBytes(it) }
            selfAccount.sdkStorageKey = key.toHexString()
            selfDao.saveOrUpdateSelfAccount(selfAccount)
            logDebug("SdkStorageKey generate new")
        }
        return selfAccount.sdkStorageKey.hexToByteArray()
    }

    /**
     * Creates and configures a new Account, pausing 3 seconds after each failure. The counter
     * starts at 1 and the loop stops at 3, so at most two attempts run: a failure at 1 moves it to
     * 2, a failure at 2 moves it to 3, and the loop ends. Either way the counter returns to 0, so
     * a later call can try again.
     */
    internal suspend fun initAccount() {
        logDebug("initAccount notNull:${(account != null)} retry:${configureAccountRetry.value}")
        // Returns when an account already exists or another call is inside the loop, which keeps
        // the counter nonzero.
        if (account != null || configureAccountRetry.value > 0) return

        configureAccountRetry.value = 1
        while (account == null && configureAccountRetry.value < 3) {
            logDebug("try to configure $environment account:$configureAccountRetry")
            try{
                // Assigned before configure so the callbacks below can reach it. It is set back to
                // null if configure fails.
                account = Account()
                // The callbacks run in this order: connected, disconnected, sent, sending failed,
                // commit, key package, message, proposal, welcome and integrity. Handlers that
                // suspend are launched on interactorScope instead of running inside the callback.
                val status = account?.configure(
                    selfNextDbPath, getSdkStorageKey(), rpcAddress, objectAddress, messageAddress, LogLevel.INFO, {
                        logDebug("KMP: ${environment} connected")
                        // 0 signals connected. The disconnect callback reports -1 unless the user
                        // ended the connection.
                        onStatus?.invoke(0L)

                        // Every connect, including a reconnect, enters setupAfterConnected again.
                        // The disconnect before it has already cleared isRunSetup.
                        setupAfterConnected()
                    },{ reason ->
                        logDebug("KMP: ${environment} disconnected")
                        // Cleared so that the next connect runs setup again.
                        isRunSetup = false

                        // disconnected
                        if (reason.code() != SelfStatusName.CLIENT_USER_TERMINATED) {
                            // A disconnect the user ended, as destroyAccount in closeAccount may
                            // cause, reports nothing. Any other reason logs an environment error
                            // and reports -1.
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
                            // Group-addressed and individual messages end in the same handler,
                            // because groupReceiveMessage simply forwards to
                            // receiveEnvelopeContent.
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
                        groupReceiveIntegrity(this, integrity);
                        // The integrity callback answers Attestation.CONTINUE in every case.
                        Attestation.CONTINUE

                    }
                )
                logDebug("account $environment configure status:${SelfStatusName.getName(status?.code())}")
                // continue skips the counter increment. The loop condition then ends the loop
                // because account is now set.
                if (status?.success() == true) {
                    continue
                } else {
                    account = null
                    delay(3000)
                }
            }
           catch (e: Exception) {
                // An exception is reported as -1 and then handled like a failed configure status.
                Logger.e("account configure $environment", e)
                onStatus?.invoke(-1L)
                account = null
                delay(3000)
            }
            configureAccountRetry.incrementAndGet()
        }
        logDebug("initAccount reset retry")
        configureAccountRetry.value = 0
    }

    /**
     * Clears account and isRunSetup so that a later initAccount starts fresh. Errors are logged,
     * not rethrown, and the half-second delay runs only when destroyAccount does not throw.
     */
    suspend fun closeAccount() {
        try {
            logDebug("closing account $environment")

            account?.destroyAccount()

            account = null
            isRunSetup = false
            delay(500)
        } catch (e: Exception) {
            Logger.e("close account $environment error", e)
        }
    }

    /**
     * Key packages from the SDK callback arrive with outOfBand false, while a scanned QR code
     * passes true.
     */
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

    /**
     * The central dispatch for decoded content. Discovery, chat and receipt handlers get
     * content.id(). Presentation and signing requests get message.id() instead, and that becomes
     * the request id the app sees and later answers with.
     */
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
                // The key used to look up sentMessages. A response to a request that was never
                // recorded, such as one from sendCredentialVerificationRequest, finds nothing here
                // and falls to the else branch.
                val requestId = verificationResponse.responseTo().toHexString()

                val status = verificationResponse.status()
                val error = verificationResponse.errorMessage()

                val sentMessage = sentMessages[requestId]

                logDebug("verificationResponse status:$status - error:$error - requestId:$requestId")
                verificationResponse.credentials().forEach {
                    logDebug("credential: ${it.credentialType().toList()}\n${it.credentialSubjectClaims()}")
                }
                logDebug("sentMessage name:${sentMessage?.name} - trackId:${sentMessage?.trackId}")
                if(sentMessage==null){
                    logDebug("debug print all sentMessages:${sentMessages.size}")
                    sentMessages.forEach{entry ->
                        logDebug("key:${entry.key} - ${entry.value}")
                    }
                }


                // Routes by the name stored when the request was sent. VERIFICATION, used by the
                // passport request, has no branch here, so it goes to
                // onReceivedVerificationResponse along with unknown ids, and that handler looks up
                // the track id again.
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

    /**
     * Picks one messaging address of the application document at random and negotiates with it. If
     * the document cannot be resolved, the method ends without any message beyond the log.
     */
    private suspend fun setupSystemConnections() {
        logDebug("start setupSystemConnections")
        getMessagingAddress(applicationAddress)?.let {
            sendConnectionNegotiate(it.encodeHex())
        }
    }

    /**
     * Resolves the document and returns its keys that hold the MESSAGING role. A failed resolve
     * gives an empty array rather than an exception.
     */
    internal suspend fun getMessagingAddresses(documentAddress: String): Array<PublicKey> {
        val document =
            suspendCoroutine<Document?> { cont ->
                account?.identityResolve(
                    PublicKey.decodeHex(documentAddress),
                ) { status, document ->
                    if (!status.success()) {
                        logDebug("documentResolve to $documentAddress status: ${SelfStatusName.getName(status.code())}")
                        cont.resume(null)
                    } else {
                        cont.resume(document)
                    }
                }
            } ?: return arrayOf()
        return document.signingKeysWithRoles(RoleSet(arrayOf(Role.MESSAGING)))
    }

    internal suspend fun getMessagingAddress(documentAddress: String): PublicKey? {
        val addresses = getMessagingAddresses(documentAddress)

        if (addresses.isEmpty()) {
            logDebug("getMessagingAddress empty for document address: $documentAddress")
            return null
        }

        // Picks at random among the keys: with three keys each call returns index 0, 1 or 2.
        // getGroupAddressFromConnection then maps the chosen key to its group, or returns the key
        // itself when no group exists for that key.
        return addresses[addresses.indices.random()]
    }

    /**
     * Compares hex text, so messagingAddress must be written in the same hex form that encodeHex
     * produces.
     */
    internal suspend fun hasMessagingAddress(
        documentAddress: String,
        messagingAddress: String,
    ): Boolean {
        val msgAddressHex = getMessagingAddresses(documentAddress).map { it.encodeHex() }
        logDebug("hasMessagingAddress $messagingAddress in $msgAddressHex")
        return msgAddressHex.contains(messagingAddress)
    }

    /**
     * Returns true when a group already exists or the negotiation succeeds. It returns false for
     * an empty address, a failed inbox open or a failed negotiation. The info map is cached right
     * after the empty-address check, so sendIntroduction can read it later even if this call
     * fails.
     */
    suspend fun sendConnectionNegotiate(
        toAddress: String,
        info: Map<String, Any> = emptyMap(),
    ): Boolean {
        if (toAddress.length == 0) {
            logDebug("sendConnectionNegotiate toAddress is empty")
            return false
        }
        // Replaces any earlier info for the same address, and the empty default map also
        // overwrites it.
        cachedInfos.put(toAddress, info)

        var conn: ConnectionModel? = selfDao.getConnection(toAddress)
        // A row with an empty groupAddress is created so that the later key package, welcome and
        // introduction handlers can find it and update it.
        if (null == conn) {
            conn =
                ConnectionModel().also {
                    it.id = toAddress
                }
            selfDao.saveConnection(conn)
        }
        logDebug("connection $toAddress - groupAddress:${conn.groupAddress}")
        // An existing group means the connection is already up, so only the relay callback may
        // fire and nothing is negotiated.
        if (conn.groupAddress.length > 0) {
            if (hasMessagingAddress(applicationAddress, conn.id)) {
                onRelayConnect?.invoke()
            }
            return true
        }

        // Opens a fresh inbox that expires 360 after now, the same span openInbox writes as 6 *
        // 60. This inbox becomes the address this side negotiates from.
        val inboxAddress =
            suspendCoroutine<PublicKey?> { cont ->
                account?.inboxOpen(Timestamp.now() + 360) { status, address ->
                    if (!status.success()) {
                        logDebug("inbox open status:${SelfStatusName.getName(status.code())}}")
                        cont.resume(null)
                    } else {
                        logDebug("inbox open status:${SelfStatusName.getName(status.code())} - address:${address.encodeHex()}")
                        cont.resume(address)
                    }
                }
            } ?: return false

        val connectionAddress = PublicKey.decodeHex(toAddress)

        val status =
            suspendCoroutine<SelfStatus> { cont ->
                account?.connectionNegotiate(
                    inboxAddress,
                    connectionAddress,
                    Timestamp.now() + 360,
                ) { negotiateStatus ->
                    cont.resume(negotiateStatus)
                }
            }
        logDebug("connectionNegotiate status:${SelfStatusName.getName(status.code())} - asAddress:${inboxAddress.encodeHex()} - toAddress:$toAddress")
        // Saves the row again only on success. Its group address is filled in later by
        // sendConnectionAccept or sendConnectionEstablish.
        if (status.success()) {
            selfDao.saveConnection(conn)
        }
        return status.success()
    }

    internal suspend fun handleConnection(address: String, info: Map<String, Any>) = sendConnectionNegotiate(address, info)


    /**
     * Turns a received key package into a group and returns the group key. It throws when an inbox
     * open or the establish step fails. On success the introduction is sent on a background
     * coroutine, so the caller gets the group before the introduction goes out.
     */
    @Throws(Exception::class)
    suspend fun sendConnectionEstablish(
        keyPackage: KeyPackage,
        outOfBand: Boolean
    ): PublicKey {
        // Connection rows are keyed by the sender's hex address, and one is created if it is
        // missing.
        val fromAddress = keyPackage.fromAddress().encodeHex()
        var conn = selfDao.getConnection(fromAddress)
        if (conn == null) {
            conn = ConnectionModel()
            conn.id = fromAddress
            selfDao.saveConnection(conn)
        }

        // An already established connection keeps its group
        if (conn.groupAddress.isNotEmpty()) {
            // Returns before any inbox or introduction work, so repeated key packages from the
            // same sender lead to only one introduction.
            return PublicKey.decodeHex(conn.groupAddress)
        }

        // Out-of-band packages get a fresh inbox. In-band packages reuse the package's to-address,
        // which is the inbox they were sent to.
        val asAddress = if (outOfBand) {
            suspendCoroutine<PublicKey?> {
                account?.inboxOpen(Timestamp.now() + 360
                ) { result, inboxAddress ->
                    if (result.success()) {
                        logDebug("inbox open status:${SelfStatusName.getName(result.code())}" +
                                " - address:${inboxAddress.encodeHex()}")
                        it.resume(inboxAddress)
                    } else {
                        logDebug("inbox open status:${SelfStatusName.getName(result.code())}}")
                        it.resume(null)
                    }
                }
            } ?: throw Exception("Can't open inbox")
        }
        else {
            keyPackage.toAddress()
        }

        val groupAddress = suspendCoroutine<PublicKey?> {
            account?.connectionEstablish(asAddress, keyPackage) { result, groupAddress ->
                if (result.success()) {
                    logDebug("connectionEstablish status:${SelfStatusName.getName(result.code())}" +
                            " - toAddress:$fromAddress")
                    it.resume(groupAddress)
                } else {
                    logDebug("connectionEstablish status:${SelfStatusName.getName(result.code())}}")
                    it.resume(null)
                }
            }
        } ?: throw Exception("failed to establish connection")

        // Saved before the introduction starts, because sendIntroduction reads this connection row
        // to record myIdentifierAddress.
        conn.groupAddress = groupAddress.encodeHex()
        selfDao.saveConnection(conn)

        logDebug("connectionEstablish groupAddress:${conn.groupAddress}")

        // Runs after this method returns, so a failure in the introduction does not affect the
        // returned group.
        interactorScope.launch(Dispatchers.IO) {
            sendConnectionEstablishTask(asAddress, keyPackage, groupAddress)
        }
        return groupAddress
    }

    /**
     * Accepts a welcome into its group, stores the group on the sender's connection row, starts
     * the introduction in the background and fires the one-shot onConnectionAccepted. A failed
     * accept leaves the row's group unchanged, but it still fires the callback and clears it.
     */
    suspend fun sendConnectionAccept(welcome: Welcome) {
        val fromAddress = welcome.fromAddress().encodeHex()
        var conn = selfDao.getConnection(welcome.fromAddress().encodeHex())
        if (conn == null) {
            conn = ConnectionModel()
            conn.id = fromAddress
            selfDao.saveConnection(conn)
        }

        // connection_accept
        val groupAddress = suspendCoroutine<PublicKey?> {
            account?.connectionAccept(
                welcome.toAddress(),
                welcome.welcome()
            ) { result, groupAddress ->
                logDebug("connectionAccept status:${SelfStatusName.getName(result.code())} " +
                        "- toAddress:${welcome.fromAddress().encodeHex()}")
                if (!result.success()) {
                    it.resume(null)
                } else {
                    it.resume(groupAddress)
                }
            }
        }

        // Only a successful accept updates the row and sends an introduction.
        if (groupAddress != null) {
            conn.groupAddress = groupAddress.encodeHex()
            selfDao.saveConnection(conn)
            logDebug("connectionAccept groupAddress:${conn.groupAddress}")
            interactorScope.launch(Dispatchers.IO) {
                sendConnectionAcceptTask(welcome = welcome, groupAddress = groupAddress, connectionId = fromAddress)
            }
        }
        onConnectionAccepted?.invoke(conn.groupAddress)
        onConnectionAccepted = null
    }

    // Introduces this account from the address that took part in the connection to the peer.
    private suspend fun sendConnectionEstablishTask(asAddress: PublicKey, keyPackage: KeyPackage, groupAddress: PublicKey) {
        sendIntroduction(asAddress, keyPackage.fromAddress(), groupAddress)
    }

    /**
     * Introduces this account from the inbox the welcome was addressed to, toward the connection
     * id that sent it.
     */
    private suspend fun sendConnectionAcceptTask(welcome: Welcome, groupAddress: PublicKey, connectionId: String) {
        sendIntroduction(welcome.toAddress(), PublicKey.decodeHex(connectionId), groupAddress)
    }

    // Builds the identity operation, attaches display name, avatar, liveness and alias
    // presentations and a push token, then sends the introduction to toAddress.
    private suspend fun sendIntroduction(
        inboxAddress: PublicKey,
        toAddress: PublicKey,
        groupAddress: PublicKey
    ) {
        // Returns quietly when there is no account. The !! uses below rely on this check.
        if (this.account == null) return
        // Present only if sendConnectionNegotiate was called for this peer. Without it a new
        // identifier key is created and no alias presentation is attached.
        val info = cachedInfos[toAddress.encodeHex()]
        val identifierAddressHex = info?.get("identifierAddress") as? String
        val identifierAddress = if (!identifierAddressHex.isNullOrEmpty()) {
            PublicKey.decodeHex(identifierAddressHex)
        } else {
            account!!.keychainSigningCreate()
        }

        val invocationAddress = account!!.keychainSigningCreate()
        val assertionAddress = account!!.keychainSigningCreate()
        val multiroleAddress = account!!.keychainSigningCreate()

        // Sequence 0 with timestamp 0 creates the identity at identifierAddress. The inbox key
        // gets verification, authentication and messaging, and every granted key also signs
        // alongside the identifier.
        val firstOperation = OperationBuilder()
            .identifier(identifierAddress)
            .sequence(0)
            .timestamp(0)
            .grantEmbeddedSigning(invocationAddress, RoleSet(arrayOf(Role.INVOCATION)))
            .grantEmbeddedSigning(assertionAddress, RoleSet(arrayOf(Role.ASSERTION)))
            .grantEmbeddedSigning(
                inboxAddress,
                RoleSet(arrayOf(Role.VERIFICATION, Role.AUTHENTICATION, Role.MESSAGING))
            )
            .grantEmbeddedSigning(
                multiroleAddress,
                RoleSet(
                    arrayOf(
                        Role.VERIFICATION,
                        Role.INVOCATION,
                        Role.ASSERTION,
                        Role.AUTHENTICATION
                    )
                )
            )
            .signWith(identifierAddress)
            .signWith(invocationAddress)
            .signWith(assertionAddress)
            .signWith(multiroleAddress)
            .signWith(inboxAddress)
            .finish()

        // The execute status is only logged; the introduction is built and sent even if execution
        // failed.
        val executeStatus = suspendCoroutine<SelfStatus> { continuation ->
            account!!.identityExecute(firstOperation) { status ->
                continuation.resume(status)
            }
        }
        logDebug("identityExecute status:${SelfStatusName.getName(executeStatus.code())}")

        val introBuilder = IntroductionBuilder().documentAddress(identifierAddress)

        // Display Name Credential
        val displayName = onInfoRequest?.invoke("displayName") as? String
            logDebug("introduction onUserInfoRequest displayName:${displayName}")
            if (!displayName.isNullOrEmpty()) {
                // The inbox key is both issuer and subject, so the display name is self-attested.
                // The presentation holder ties that key to the identifier.
                val issuerAddress = Address.key(inboxAddress)
                val subjectAddress = Address.key(inboxAddress)
                val timestamp = Timestamp.now()
                val unsignedDisplayNameCredential = CredentialBuilder()
                    .credentialType(arrayOf("VerifiableCredential", "CustomCredential"))
                    .credentialSubject(subjectAddress)
                    .credentialSubjectClaim("displayName", displayName)
                    .issuer(issuerAddress)
                    .validFrom(timestamp)
                    .signWith(inboxAddress, timestamp)
                    .finish()
                val displayNameVerifiableCredential = account!!.credentialIssue(unsignedDisplayNameCredential)

                val unsignedPresentation = PresentationBuilder()
                    .presentationType(
                        arrayOf(
                            "VerifiablePresentation", "CustomPresentation"
                        )
                    )
                    .holder(Address.aureWithKey(identifierAddress, inboxAddress))
                    .credentialAdd(displayNameVerifiableCredential)
                    .finish()
                val signedPresentation: VerifiablePresentation = account!!.presentationIssue(unsignedPresentation)
                introBuilder.presentation(signedPresentation)
            }

            // Avatar Image Asset
            val avatarImage = onInfoRequest?.invoke("avatarImage") as? ByteArray
            logDebug("introduction onUserInfoRequest avatar size:${avatarImage?.size}")
            // A failed upload leaves the avatar asset out but does not stop the introduction.
            if (avatarImage != null && avatarImage.isNotEmpty()) {
                val avatarImageObject = BinaryObject.create("image/jpg", avatarImage)

                val uploadStatus = suspendCoroutine<SelfStatus> { continuation ->
                    account!!.objectUpload(avatarImageObject, true) { status ->
                        continuation.resume(status)
                    }
                }
                if (uploadStatus.success()) {
                    introBuilder.asset(avatarImageObject)
                }
                logDebug("upload avatar status:${SelfStatusName.getName(uploadStatus.code())}")
            }

            // Liveness Presentation
            val livenessCredential = account?.credentialLookupByCredentialType(arrayOf("VerifiableCredential", "LivenessCredential"))
                ?.lastOrNull()
            // The newest stored liveness credential, taken as the last one in lookup order, is
            // presented when one exists.
            if (livenessCredential != null) {
                val livenessUnsignedPresentation = PresentationBuilder()
                    .presentationType(
                        arrayOf(
                            "VerifiablePresentation", "LivenessPresentation"
                        )
                    )
                    .holder(Address.key(inboxAddress))
                    .credentialAdd(livenessCredential)
                    .finish()
                val livenessSignedPresentation = account!!.presentationIssue(livenessUnsignedPresentation)
                introBuilder.presentation(livenessSignedPresentation)
            }

            // Alias Credential Presentation
            val aliasCredentialBytes = info?.get("aliasCredential") as? ByteArray
            logDebug("introduction aliasCredential size:${aliasCredentialBytes?.size}")
            // Bytes cached under aliasCredential in the negotiate info are decoded here; a decode
            // failure throws and the introduction is not sent.
            if (aliasCredentialBytes != null && aliasCredentialBytes.isNotEmpty()) {
                    val aliasesUnsignedPresentation = PresentationBuilder()
                        .presentationType(
                            arrayOf(
                                "VerifiablePresentation", "AliasesPresentation"
                            )
                        )
                        .credentialAdd(VerifiableCredential.decodeBytes(aliasCredentialBytes))
                        .holder(Address.aureWithKey(identifierAddress, inboxAddress))
                        .finish()
                    val aliasesVerifiablePresentation =
                        account!!.presentationIssue(aliasesUnsignedPresentation)
                    introBuilder.presentation(aliasesVerifiablePresentation)
            }

            // Token Push
            val pushToken =
                SelfSdkKMP.onPushToken()
            logDebug("introduction pushToken size:${pushToken.length}")
            if (pushToken.isNotEmpty()) {
                // Android tokens are wrapped as FCM and every other platform's tokens as APNs.
                // Both name the application address.
                val push = if ("android" == Platform.platformName()) {
                    Push.fcm(PublicKey.decodeHex(applicationAddress), pushToken)
                } else {
                    Push.apns(PublicKey.decodeHex(applicationAddress), pushToken)
                }
                // Issues the push token for the group address together with the provider's
                // exchange key.
                val accountToken = account!!.tokenIssuePush(
                    groupAddress,
                    com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey.decodeHex(providerAddress),
                    push,
                    false
                )
                introBuilder.token(accountToken)
            }

            // The send status is only logged, and the connection row is updated either way.
            val statusMessageSend = account!!.messageSend(toAddress, introBuilder.finish())

            logDebug("send introduction status:${SelfStatusName.getName(statusMessageSend.code())} - toAddress:${toAddress.encodeHex()}")
            var conn = selfDao.getConnection(toAddress.encodeHex())
            if (conn != null) {
                conn.myIdentifierAddress = identifierAddress.encodeHex()
                selfDao.saveConnection(conn)
            }
            val myIdentifierAddress = conn?.myIdentifierAddress ?: ""
            // Uses the same keys that aliasCredential reads, so the map that
            // handleReceivedIntroduction forwards, with sandboxAddress and productionAddress
            // added, carries what aliasCredential needs. identifierAddress is empty when no row
            // exists for the peer.
            cachedInfos["sandboxIntegration"] = mapOf(
                "identifierAddress" to myIdentifierAddress,
                "multiroleAddress" to multiroleAddress.encodeHex()
            )
    }

    /**
     * Records the peer's identifier, reports display names, sandbox integration data and avatars
     * through onInfoResponse, and stores the first push token. An introduction from an address
     * with no connection row is ignored entirely.
     */
    private suspend fun handleReceivedIntroduction(toAddress: PublicKey, fromAddress: PublicKey, introduction: Introduction) {
        val presentations =  introduction.presentations(); 

        logDebug("received introduction documentAddress: ${introduction.documentAddress().encodeHex()} - assets:${introduction.assets().size} - presentations: ${presentations?.size}")

        // save the introduction
        val conn = selfDao.getConnection(fromAddress.encodeHex()) ?: return
        conn.theirIdentifierAddress = introduction.documentAddress().encodeHex()
        selfDao.saveConnection(conn)

        // retrieve the primary id presentation
        presentations?.forEach { presentation ->
            val pType = presentation.presentationType().toList()
            logDebug("types: $pType")
            val verifiedCredentials= presentation.credentials()

            for (credential in verifiedCredentials) {
                val cType = credential.credentialType().toList()
                val claims = credential.credentialSubjectClaims()
                logDebug("  credential:$cType $claims")

                // Only displayName and applicationName claims are reported, each as a displayName
                // entry. A credential with both claims fires the callback twice.
                claims.entries.forEach { claim ->
                    if (claim.key != "displayName" && claim.key != "applicationName") {
                        return@forEach
                    }
                    // JsonPrimitive.content gives the raw text without quotes. Other JSON elements
                    // fall back to toString.
                    val displayName = (claim.value as? JsonPrimitive)?.content ?: claim.value.toString()
                    if (displayName.isNotEmpty()) {
                        onInfoResponse?.invoke(fromAddress.encodeHex(), mapOf("displayName" to displayName))
                    }
                }
                // Only admin application credentials that carry a sandboxAddress trigger the
                // sandboxIntegration report. productionAddress defaults to an empty string.
                if (cType.contains("SelfAdminApplicationCredential")) {
                    val sandboxAddress = credential.credentialSubjectClaim("sandboxAddress")
                    val productionAddress = credential.credentialSubjectClaim("productionAddress") ?: ""

                    if (sandboxAddress.isNullOrEmpty().not()) {
                        // Appends sandboxAddress and productionAddress to the map that
                        // sendIntroduction cached. When nothing is cached, only those two keys are
                        // sent.
                        onInfoResponse?.invoke(fromAddress.encodeHex(), mapOf("sandboxIntegration" to (cachedInfos["sandboxIntegration"] ?: mutableMapOf()) + mapOf("sandboxAddress" to sandboxAddress, "productionAddress" to productionAddress)))
                    }
                }
            }
        }

        // handle primary id image
        introduction.assets().forEach { asset ->
            val decryptedObject = suspendCoroutine<BinaryObject?> { continuation ->
                account?.objectDownload(asset) { _, downloadedObject -> continuation.resume(downloadedObject) }
            }

            // Each asset is downloaded in turn. Failed or empty downloads are skipped, and each
            // good one fires its own avatarImage callback.
            val data = decryptedObject?.data()

            if (decryptedObject != null && data != null && data.isNotEmpty()) {

                onInfoResponse?.invoke(fromAddress.encodeHex(), mapOf("avatarImage" to data))
            }
        }

        // store device token
        introduction.tokens().firstOrNull()?.let { deviceToken ->
            conn.apply {
                // A token is stored only once the connection has a group, and the group serves as
                // both the to address and the for address.
                if (groupAddress.isNotEmpty()) {
                    val groupPublicKey = PublicKey.decodeHex(groupAddress)

                    account!!.tokenStore(
                        identifierAddress = fromAddress,
                        toAddress = groupPublicKey,
                        forAddress = groupPublicKey,
                        token = deviceToken
                    )
                    logDebug("store push token fromAddress:${fromAddress.encodeHex()} - forAddress:${groupAddress}")
                }
            }
        }
    }

    /**
     * Check registration status
     * Returns true if user has been registered
     */
    internal val registrationStatus: Boolean get() {
        // When the isRunTest hook returns true and DevUtils reports test mode, registration is
        // reported without checking storage.
        if (SelfSdkKMP.isRunTest?.invoke() == true && DevUtils.isTestMode()) {
            return true
        }
        if (!_registrationStatus) {
            // Once a stored backup image is seen, the flag stays true for this instance. While the
            // image is missing, every read checks storage again.
            getBackupImage().run {
                logDebug("getRegistrationStatus backup image:${this?.first?.length} - credential:${this?.second?.length}")

                if (this?.first.isNullOrEmpty().not()) {
                    _registrationStatus = true
                }
            }
        }
        return _registrationStatus
    }

    /**
     * Reads the BackupImage entries written by saveSelfieData. It returns null when there is no
     * image; otherwise it pairs the base64 image with the credential hex, or with an empty string.
     */
    internal fun getBackupImage(): Pair<String, String>? {
        val selfAccount = selfDao.getSelfAccount()
        val imageBase64 = selfAccount?.selfies?.get("BackupImage")
        val credentialHex = selfAccount?.credentials?.get("BackupImage")

        logDebug("getBackupImage image:${imageBase64?.length} - credential:${credentialHex?.length}")

        return if (imageBase64.isNullOrEmpty()) null else Pair(imageBase64!!, credentialHex ?: "")
    }

    /**
     * Stores the selfie as unpadded URL-safe base64, plus its SHA3 hash in hex, under type. The
     * credential hex is written only when it is non-empty, so an empty argument keeps any earlier
     * credential for that type.
     */
    @OptIn(ExperimentalEncodingApi::class, ExperimentalStdlibApi::class)
    internal fun saveSelfieData(type: String, selfieData: ByteArray, credentialsHex: String) {
        val imageBase64 = Utils.base64UrlNoPadding.encode(selfieData)
        val hash = Hash.sha3(selfieData).toHexString()
        var selfAccount = selfDao.getSelfAccount()
        if (selfAccount == null) {
            selfAccount = SelfAccountModel()
        }
        selfAccount.selfies[type] = imageBase64
        selfAccount.hashes[type] = hash

        if (credentialsHex.isNotEmpty()) {
            selfAccount.credentials[type] = credentialsHex
        }
        selfDao.saveOrUpdateSelfAccount(selfAccount)

        logDebug("saveSelfieData type:${type} - size:${selfieData.size} - credential hex length: ${credentialsHex.length}")
    }

    /**
     * Returns a new signing key as hex. It returns an empty string when there is no account or
     * when any error occurs.
     */
    fun generateAddress(): String {
        return try {
            account?.keychainSigningCreate()?.encodeHex() ?: ""
        } catch (ex: Exception) {
            ""
        }
    }

    /**
     * Decodes each non-empty credential blob and issues a LivenessPresentation held by the key at
     * forAddress, whatever the credentials' own types are. It throws when there is no account.
     */
    fun presentationForAddress(forAddress: String, credentials: List<com.taldavex.kmp.models.Credential>): ByteArray {
        val subject = Address.key(PublicKey.decodeHex(forAddress))

        val prodCredentials  = credentials.mapNotNull {
            if (it.data().isNotEmpty()) {
                VerifiableCredential.decodeBytes(it.data())
            } else null
        }

        val productionPresentationBuilder = PresentationBuilder()
            .presentationType(arrayOf("VerifiablePresentation", "LivenessPresentation"))
            .holder(subject)

        for (credential in prodCredentials) {
            productionPresentationBuilder.credentialAdd(credential)
        }
        val productionVerifiablePresentation = account!!.presentationIssue(productionPresentationBuilder.finish())
        return productionVerifiablePresentation.encodeBytes()
    }

    /**
     * Builds an AliasesCredential linking a sandbox identifier to the production one. info is the
     * sandboxIntegration map, and a missing or empty identifierAddress or multiroleAddress yields
     * an empty array. The production identifier is the issuer, the sandbox identifier is the
     * subject, and the production multirole key signs.
     */
    fun aliasCredential(identifierAddress: String, info: Map<String, String>): ByteArray {
        logDebug("aliasCredential info:${info}")
        val prodIdentifierHex = info["identifierAddress"];
        val prodMultiroleHex = info["multiroleAddress"];

        if (prodIdentifierHex.isNullOrEmpty() || prodMultiroleHex.isNullOrEmpty()) {
            return byteArrayOf()
        }

        val prodIdentifierAddress = Address.aure(PublicKey.decodeHex(prodIdentifierHex))
        val prodMultirole = PublicKey.decodeHex(prodMultiroleHex)
        val sandboxIdentifierAddress = Address.aure(PublicKey.decodeHex(identifierAddress))
        val claims = HashMap<String, String>()
        claims["productionAddress"] = prodIdentifierAddress.toString()
        claims["sandboxAddress"] = sandboxIdentifierAddress.toString()

        val userAliasesCredential = CredentialBuilder()
            .credentialType(arrayOf("VerifiableCredential", "AliasesCredential"))
            .credentialSubject(sandboxIdentifierAddress)
            .credentialSubjectClaims(claims)
            .issuer(prodIdentifierAddress)
            .validFrom(Timestamp.now())
            .signWith(prodMultirole, Timestamp.now())
            .finish()

        val userAliasesVerifiableCredential = account!!.credentialIssue(userAliasesCredential)
        return userAliasesVerifiableCredential.encodeBytes()
    }


    /**
     * Links to a device over a Channel, sends the presentation and selfie as a credential exchange
     * request, and waits up to 30 seconds for a reply. A timeout returns an empty array. An error
     * in the reply is reported to the listener and thrown. An exception inside the worker is
     * printed and rethrown there, so the outer call ends at the timeout.
     */
    internal suspend fun sendCredentialsExchangeFromOtherEnv(selfieData: ByteArray, forAddress: String, presentation: ByteArray) : Array<VerifiableCredential> {
        // The local val shadows the property, so the worker keeps this account even if
        // closeAccount clears the field.
        val account = this.account ?: throw InvalidAccountException("account is not initialized")

        val results: Array<VerifiableCredential>? = withTimeoutOrNull(30000L) {
            suspendCancellableCoroutine { continuation ->
                interactorScope.launch(Dispatchers.IO) {
                    try {
                        val channel = Channel(account)
                        val linkAddress = account.keychainLinkAddress()
                        // These options (30_000 for both timeouts, expires 0, delivery
                        // confirmation) apply to this one link.
                        val linkOpts = ChannelOptions(
                            timeout = 30_000L,
                            selfTimeout=30_000L,
                            expires=0,
                            confirmDelivery=true
                        )
                        logDebug("attempting to link with remote device with address : $forAddress")
                        // linkResult.first is logged as the error. A null second becomes an empty
                        // address for the request.
                        val linkResult = channel.link(forAddress, linkAddress, linkOpts)

                        logDebug("linking response error: ${linkResult.first}")
                        val msgID = channel.sendCredentialExchangeRequest(linkResult.second ?: "", mapOf(), presentation, selfieData, false)
                        var received = CredentialVerificationResponse(null)
                        // The loop ends only on a credential exchange response or an Offline
                        // event. Other events are only logged, while incoming beacons and link
                        // requests are accepted.
                        channelLoop@ for (event in channel) {
                            when (event) {
                                is KeysGenerated -> {
                                    // a group of public/private keypairs have been generated
                                    logDebug("generated keys")
                                }
                                is PublicKeysChanged -> {
                                    logDebug("published keys with error: ${event.error}")
                                    // a set of public keys associated to the provided address have been published
                                    // to the directory service
                                }
                                is BeaconReceived -> {
                                    logDebug("user acknowledged beacon with error: ${event.error}")
                                    channel.beaconAccept(event.address, event.timestamp)
                                }
                                is BeaconSent -> {
                                    // the user acknowledged the beacon
                                    logDebug("user acknowledged beacon with error: ${event.error}")
                                }
                                is Linked -> {
                                    // link between fg and user has been established
                                    logDebug("link returned with error: ${event.error}")
                                }
                                is CredentialExchangeResponseReceived -> {
                                    logDebug("credential exchange received with error: ${event.error}")
                                    received = CredentialVerificationResponse(event)
                                    break@channelLoop
                                }
                                is Offline -> {
                                    // one of the connected devices has gone offline
                                    logDebug("a device has gone offline: ${event.error}")
                                    // Offline leaves received as the empty response created before
                                    // the loop.
                                    break@channelLoop
                                }
                                is Online -> {
                                    // one of the connected devices is back online
                                    logDebug("a device has come online: ${event.error}")
                                }
                                is Registered -> {
                                    // the lib was able to register on the platform
                                    logDebug("registered with error: ${event.error}")
                                }
                                is LinkReceived -> {
                                    // received a link request from the user
                                    logDebug("user has linked signatory with error: ${event.error}")

                                    // accept the linking of the user
                                    channel.linkAccept(event.address, event.timestamp)
                                }
                                is CredentialExchangeRequestReceived -> {
                                    // received a credential exchange request from fg
                                    logDebug("credential exchange request received with error: ${event.error}")
                                }
                                is CredentialExchangeResponseSent -> {
                                    // the credential exchange was acknowledged
                                    logDebug("received credential exchange response with error: ${event.error}")
                                }
                                is DocumentSignatureRequestReceived -> {
                                    // received a document signature request from fg
                                    logDebug("DocumentSignatureRequestReceived with error: ${event.error}")
                                }
                                is DocumentSignatureResponseReceived -> {
                                    // received a signature for a document from fg
                                    logDebug("DocumentSignatureResponseReceived with error: ${event.error}")
                                }
                                is ContractRequestSent -> {
                                    // the contract request was acknowledged
                                    logDebug("ContractRequestSent with error: ${event.error}")
                                }
                                is ContractResponseSent -> {
                                    // the contract response was acknowledged
                                    logDebug("ContractResponseSent with error: ${event.error}")
                                }
                                is ContractResponseReceived -> {
                                    // received a contract response from the subject request
                                    logDebug("ContractResponseReceived with error: ${event.error}")
                                }
                                is ContractRequestReceived -> {
                                    // received a contract request from the subject request
                                    logDebug("ContractRequestReceived with error: ${event.error}")
                                }
                                is ContractApprovalRequestReceived -> {
                                    // received a contract approval request
                                    logDebug("ContractRequestReceived with error: ${event.error}")
                                }
                            }
                        }


                        // Checked against null below: a non-null error fails the call, and null
                        // returns the received credentials.
                        val error = SelfNextInteractorError(received.error())
                        logDebug("returning send credentials error: $error")
                        if (error != null) {
                            listener.onAdditionalCredentialsError(SelfNextInteractorError.AddCredentialsError(message = error.message))
                            // The listener hears about the failure before the exception resumes
                            // the caller.
                            continuation.resumeWithException(error)
                        } else {
                            listener.onAdditionalCredentialsSuccess()
                            continuation.resume(received.credentials())
                        }
                    } catch(e: Exception) {
                        e.printStackTrace()
                        throw e
                    }
                }
            }
        }
        return results ?: emptyArray()
    }

    /**
     * Called when a credential exchange response is received. Passes the verified credentials to the pending
     * verification callback, then clears that callback.
     */
    private fun onReceivedCredentialsExchangeResponse(trackId: String, verificationResponse: CredentialVerificationResponse) {
        val verifiedCredentials = verificationResponse.credentials()
        logDebug("invoke onReceivedCredentialsExchangeResponse notNull:${onVerificationResponse!=null}")
        onVerificationResponse?.invoke(verifiedCredentials)
        onVerificationResponse = null
    }

    /**
     * Returns true when every non-empty blob decodes and validates; an empty list also returns
     * true. Empty blobs are skipped. Any exception from decoding or validate turns the whole
     * result false.
     */
    internal fun validateCredentials(credentials: List<Credential>): Boolean {
        return try {
            credentials.forEach { credential ->
                if (!credential.data().isEmpty()) {
                    val verifiableCredential = VerifiableCredential.decodeBytes(credential.data())
                    verifiableCredential.validate()
                }
            }
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Decodes and stores each non-empty blob, returning true unless decoding or storing throws.
     * Without an account nothing is stored, yet true is still returned.
     */
    internal fun storeCredentials(credentials: List<Credential>): Boolean {
        return try {
            credentials.forEach { credential ->
                if (!credential.data().isEmpty()) {
                    val verifiableCredential = VerifiableCredential.decodeBytes(credential.data())
                    this.account?.credentialStore(verifiableCredential)

                    // Logs only the subject of the first claim.
                    logDebug("store credential: ${credential.claims().firstOrNull()?.subject()}")
                }
            }
            true
        } catch (ex: Exception) {
            logDebug(ex.stackTraceToString())
            false
        }
    }

    /**
     * The JVM name keeps this overload from clashing with the List<Credential> one, since both
     * erase to storeCredentials(List) on the JVM.
     */
    @JvmName("storeCredentials\$self_mobile_kmp_release_2")
    internal fun storeCredentials(verifiableCredentials: List<VerifiableCredential>) {
        logDebug("store credentials size:${verifiableCredentials.size}")
        verifiableCredentials.forEach { credential ->
            this.account?.credentialStore(credential)
        }
    }

    /**
     * Creates one credential per map entry, each with a single claim. All of them share one new
     * key as issuer and subject, and one timestamp. A map with two entries such as email and phone
     * returns two credentials of the given type.
     */
    fun signSelfCredentials(type: String, values: Map<String, String>): List<VerifiableCredential> {
        val credentials: ArrayList<VerifiableCredential> = ArrayList()
        val account = this.account!!
        val linkAddress: PublicKey = account.keychainSigningCreate()
        val issuerAddress = Address.key(linkAddress)
        val subjectAddress = Address.key(linkAddress)
        val timestamp = Timestamp.now()
        values.forEach {

            //build the credential
            val unsignedCredential = CredentialBuilder()
                    .credentialType(arrayOf("VerifiableCredential", type))
                    .credentialSubject(subjectAddress)
                    .credentialSubjectClaim(it.key, it.value)
                    .issuer(issuerAddress)
                    .validFrom(timestamp)
                    .signWith(linkAddress, timestamp)
                    .finish()

            val credential: VerifiableCredential = this.account!!.credentialIssue(unsignedCredential)
            credentials.add(credential)
        }

        return credentials
    }

    /**
     * Keeps stored credentials whose types include any allowed type. [VerifiableCredential,
     * EmailCredential] passes, while [VerifiableCredential, LivenessCredential] does not.
     */
    fun getAllCredentials(): List<Credential> {
        val allowedTypes = listOf("EmailCredential", "PhoneCredential", "PassportCredential", "IdentityCardCredential", "DrivingLicenseCredential")
        val credentials: ArrayList<Credential> = ArrayList()
        val verifiedCredentials = this.account?.credentialLookup()
        verifiedCredentials?.forEach { cred ->
            if (cred.credentialType().intersect(allowedTypes).isNotEmpty()) {
                credentials.add(Credential.fromVerifiableCredential(cred))
            }
        }
        return credentials
    }

    fun getCredentialsByType(): List<CredentialsByType> {
        try {
            val allowedTypes = listOf("EmailCredential", "PhoneCredential", "PassportCredential", "IdentityCardCredential", "DrivingLicenseCredential")
            val credentials: ArrayList<Credential> = ArrayList()
            val verifiedCredentials = this.account?.credentialLookup()
            verifiedCredentials?.forEach { cred ->
                if (cred.credentialType().intersect(allowedTypes).isNotEmpty()) {
                    credentials.add(Credential.fromVerifiableCredential(cred))
                }
            }
            // Groups by creation time paired with the type list, so two credentials created at the
            // same moment with equal types share one CredentialsByType. Only the type list is kept
            // as the group's key.
            return credentials.groupBy { it.created() to it.types() }.map {
                CredentialsByType(it.key.second, it.value)
            }
        } catch (ex: Exception) {
            Logger.e("getCredentialsByType", ex)
            return emptyList()
        }
    }

    /**
     * For each non-liveness claim, returns at most one stored credential that satisfies it.
     * Results follow claim order and can hold the same credential twice. Any thrown error, such as
     * a numeric claim value that will not parse, discards everything and returns an empty list.
     */
    fun getCredentialsByClaims(claims: List<Claim>): List<com.taldavex.kmp.models.Credential> {
        try {

            val credentials = mutableListOf<com.taldavex.kmp.models.Credential>()

            for (claim in claims) {
                if (!claim.types().contains("LivenessCredential")) {
                    var foundCredential: VerifiableCredential? = null

                    // Walk the stored credentials from the last one backwards; the first match wins
                    credential@ for (storedCredential in account!!.credentialLookupByCredentialType(
                        claim.types().toTypedArray()
                    ).reversed()) {
                        val subjectClaims = storedCredential.credentialSubjectClaims()
                        // Credentials with more than one claim besides id are skipped. Only
                        // single-claim credentials, like those from signSelfCredentials, can
                        // match.
                        if (subjectClaims.keys.count { it != "id" } > 1) {
                            continue@credential
                        }

                        // A missing value, or one that is not a JSON primitive, skips the
                        // credential.
                        val jsonValue = subjectClaims[claim.subject()] as? JsonPrimitive ?: continue@credential

                        val isCompatible = when (claim.comparisonOperator()) {
                            "LESS_THAN" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content.compareTo(
                                        claim.value()
                                    ) < 0
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean.compareTo(claim.value().toBoolean()) < 0
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int < claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long < claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double < claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "LESS_THAN_OR_EQUALS" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content.compareTo(
                                        claim.value()
                                    ) <= 0
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean.compareTo(claim.value().toBoolean()) <= 0
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int <= claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long <= claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double <= claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "GREATER_THAN_OR_EQUALS" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content.compareTo(
                                        claim.value()
                                    ) >= 0
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean.compareTo(claim.value().toBoolean()) >= 0
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int >= claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long >= claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double >= claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "GREATER_THAN" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content.compareTo(
                                        claim.value()
                                    ) > 0
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean.compareTo(claim.value().toBoolean()) > 0
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int > claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long > claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double > claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "NOT_EQUALS" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content != claim.value()
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean != claim.value().toBoolean()
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int != claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long != claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double != claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "EQUALS" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content == claim.value()
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean == claim.value().toBoolean()
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int == claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long == claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double == claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }

                        // Repeats the single-claim rule, and this time it also rejects credentials
                        // whose only key is id.
                        if (isCompatible && subjectClaims.keys.filter { it != "id" }.size == 1) {
                            logDebug("claims:$subjectClaims - date:" + toRFC3339String(Instant.fromEpochSeconds(storedCredential.created())))

                            foundCredential = storedCredential
                            break@credential
                        }
                    }

                    foundCredential?.let {
                        credentials.add(
                            com.taldavex.kmp.models.Credential.fromVerifiableCredential(
                                it
                            )
                        )
                    }
                }
            }

            return credentials
        } catch (ex: Exception) {
            Logger.e("getCredentialsByClaims", ex)
            return emptyList()
        }
    }

    /**
     * Creates a self-issued, single-claim CustomCredential. One new key is the subject through
     * Address.key and the issuer through Address.aure.
     */
    fun createCredential(subject: String, value: String):com.taldavex.kmp.models.Credential {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }

        val signAddr = account!!.keychainSigningCreate()
        val subAddr = Address.key(signAddr)
        val iss = Address.aure(signAddr)

        val validFrom = Timestamp.now()

        val unsignedCredential = CredentialBuilder()
            .credentialType("VerifiableCredential","CustomCredential")
            .credentialSubject(subAddr)
            .credentialSubjectClaim(subject, value)
            .issuer(iss)
            .validFrom(validFrom)
            .signWith(signAddr, validFrom)
            .finish()

        val verifiableCredential = account!!.credentialIssue(unsignedCredential)

        return com.taldavex.kmp.models.Credential.fromVerifiableCredential(verifiableCredential)
    }

    /**
     * Maps a peer address to the group to send to. It returns the input unchanged when there is no
     * connection row or the row's group is empty.
     */
    private fun getGroupAddressFromConnection(address: String): String {
        val conn = selfDao.getConnection(address)
        return if (conn?.groupAddress.isNullOrEmpty()) address else conn!!.groupAddress!!
    }


    /**
     * Uploads the selfie and, when available, a backup target image with its liveness credential
     * as proof, plus any signing-request hashes. It then sends a LivenessCredential verification
     * request to the application's group. The reply reaches onReceivedLivenessVerificationResponse
     * through sentMessages. It throws on a missing account, an unresolved address, a failed upload
     * or a failed send.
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
        // Falls back to the raw messaging address when no group exists for it.
        val verifierHex = getGroupAddressFromConnection(messagingAddress)
        val verifier = PublicKey.decodeHex(verifierHex)

        // Create an address for the user to post in the group
        val documentKeyId = account!!.keychainSigningCreate()
        val address: Address = Address.key(documentKeyId)
        // The liveness proof is held by this account's member address inside the verifier group.
        val groupMemberAddress: Address = Address.key(account!!.groupMemberAs(verifier))

        logDebug("start upload source image:${selfieData.size}")
        val sourceImageObject: BinaryObject = BinaryObject.create("image/jpg", selfieData)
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

        // Target evidence needs both a backup image and a liveness credential. The credential
        // comes from the backup's hex, or else from the newest stored LivenessCredential. With
        // either one missing, only the source image is sent.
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

        if (!targetImage.isNullOrEmpty() && targetCredentialMetadata != null) {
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
            credentialVerificationRequestBuilder
                .evidence("targetImage", targetImageObject)
            val unsignedLivenessPresentation: Presentation = PresentationBuilder()
                .presentationType(arrayOf("VerifiablePresentation", "LivenessPresentation"))
                .holder(groupMemberAddress)
                .credentialAdd(targetCredentialMetadata)
                .finish()

            val signedLivenessPresentation: VerifiablePresentation =
                account!!.presentationIssue(unsignedLivenessPresentation)

            credentialVerificationRequestBuilder.proof(signedLivenessPresentation)
        }

        // A requestId property that names a saved signing request adds the byte hashes of its
        // stored operations as computedHashes.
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
        val requestIdStr = content.id().toHexString()
        // Recorded before sending so that a fast reply still finds its entry. Here the track id
        // equals the request id.
        sentMessages[requestIdStr] = SentMessage(requestIdStr, SentMessage.LIVENESS_VERIFICATION)
        val requestStatus = account!!.messageSend(verifier, content)

        logDebug("send LivenessVerification request status:${SelfStatusName.getName(requestStatus.code())} - id:$requestIdStr - to:$verifierHex")

        logDebug("debug print all sentMessages:${sentMessages.size}")
        sentMessages.forEach { (key, value) -> logDebug("key:$key - $value") }

        if (!requestStatus.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(requestStatus.code())}")
        }
    }

    /**
     * Passes the verified credentials to the one-shot onVerificationResponse that
     * verifyLivenessJob set, then clears it. The response status is not checked, so a rejection
     * arrives as whatever credentials it carries.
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

    /**
     * Waits up to 30 seconds. A timeout returns an empty array rather than throwing, while a
     * failed send is rethrown through the worker's continuation.
     */
    suspend fun verifyLiveness(selfieImage: ByteArray, properties: Map<String, String>):Array<VerifiableCredential> {
        logDebug("start verifyLiveness ${properties}")
        return withTimeoutOrNull(30000L) {
            suspendCancellableCoroutine { continuation ->
                interactorScope.launch(Dispatchers.IO) {
                    verifyLivenessJob(selfieImage, properties, continuation )
                }
            }
        } ?: arrayOf()
    }

    // The liveness response resumes the continuation; a failed request resumes it with the exception.
    private suspend fun verifyLivenessJob(selfieImage: ByteArray, properties: Map<String, String>, continuation: CancellableContinuation<Array<VerifiableCredential>>) {
        // Installed before sending so that a reply arriving during the send still resumes this
        // call. It overwrites any callback left by an earlier call that is still waiting.
        onVerificationResponse = { continuation.resume(it) }
        try {
            sendLivenessVerificationRequest(selfieImage, properties)
        } catch (e: Exception) {
            onVerificationResponse = null
            continuation.resumeWithException(e)
        }
    }


    /**
     * Asks the verifier group to send an email code. The reply is matched through an EMAIL_CODE
     * entry whose track id is the app's request id. Returns the SDK request id as hex.
     */
    suspend fun sendEmailVerificationCodeRequest(securityCodeRequest: SecurityCodeRequest) : String {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        // A null result means the document address could not be resolved.
        val messagingAddress = getMessagingAddress(applicationAddress)?.encodeHex()
        if (messagingAddress == null) {
            logDebug("sendEmailVerificationCodeRequest failed to get messaging address from document address:${applicationAddress}")
            throw InvalidException ("can't found messaging address")
        }
        val sendAddress = getGroupAddressFromConnection(messagingAddress)
        // An absent proof or null content raises InvalidParameterException.
        val email = securityCodeRequest.proofs()["emailAddress"]?.content()?.decodeToString() ?: throw InvalidParameterException ("email is missing")
        // Shadows the property, so the rest of the method uses one non-null account.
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
            .integrityCheck()
            .expires(Timestamp.now() + 3600)
            .finish()
        val requestId = request.id().toHexString()
        sentMessages[requestId] = SentMessage(securityCodeRequest.id(), SentMessage.EMAIL_CODE)
        val sendStatus = account.messageSend(PublicKey.decodeHex(sendAddress), request)
        logDebug("send EmailVerificationCode request status:${SelfStatusName.getName(sendStatus.code())} - requestId:$requestId - to:${sendAddress} - trackId:${securityCodeRequest.id()}")
        if (!sendStatus.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(sendStatus.code())}")
        }
        return requestId
    }

    /**
     * Only the reply's status matters here: ACCEPTED maps to accepted and anything else to
     * rejected. Both the request id and the message id are set to the app's track id.
     */
    private fun onReceivedEmailVerificationCodeResponse(
        trackId: String,
        verificationResponse: CredentialVerificationResponse
    ) {
        var status = ResponseStatus.accepted
        if (com.taldavex.selfsdk.kmp.message.ResponseStatus.ACCEPTED != verificationResponse.status()) {
            status = ResponseStatus.rejected
        }

        val response = SecurityCodeResponse.Builder()
            .setRequestId(trackId)
            .setStatus(status)
            .build()
        response.setMessageId(trackId)

        logDebug("[debug] onReceivedEmailVerificationCodeResponse onResponse is null: ${onResponse == null}")
        onResponse?.invoke(response)
    }

    /**
     * Follows the same route as the code request but includes the code. It is recorded as
     * EMAIL_VERIFICATION, so the reply stores credentials.
     */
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
        val email = verificationRequest.proofs()["emailAddress"]?.content()?.decodeToString() ?: throw InvalidParameterException ("email is missing")
        val code = verificationRequest.proofs()["securityCode"]?.content()?.decodeToString() ?: throw InvalidParameterException ("code is missing")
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

        val requestId = request.id().toHexString()
        sentMessages[requestId] =
            SentMessage(verificationRequest.id(), SentMessage.EMAIL_VERIFICATION)
        val sendStatus = account.messageSend(PublicKey.decodeHex(sendAddress), request)
        logDebug("send EmailVerification Request status:${SelfStatusName.getName(sendStatus.code())} - requestId:${requestId} - to:${sendAddress} - trackId:${verificationRequest.id()}")
        if (!sendStatus.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(sendStatus.code())}")
        }
        return requestId
    }

    /**
     * Accepted means at least one credential arrived and all were stored. No credentials, or a
     * store error, means rejected. remaining_attempts is always "3". Throws when there is no
     * account.
     */
    private fun onReceivedEmailVerificationResponse(
        trackId: String,
        verificationResponse: CredentialVerificationResponse
    ) {
        val account = this.account ?: throw InvalidAccountException("account is not initialized")
        var status = ResponseStatus.accepted
        try {
            val credentials = verificationResponse.credentials()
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
        response.setProperties(mapOf("remaining_attempts" to "3"))
        response.setMessageId(trackId)
        onResponse?.invoke(response)
    }


    /**
     * Sends message to request Phone verification code from client
     *
     * @param securityCodeRequest - Request object implements Message containing [DataObject] will be used in the request
     * @throws InvalidException if the messaging address of the application can't be found
     * @throws InvalidAccountException if account is not initialized
     * @throws SendFailedException if sending message from Self sdk, fails
     * @return returns requestId of the sent message.
     */
    suspend fun sendPhoneVerificationCodeRequest(
        securityCodeRequest: SecurityCodeRequest
    ): String {
        account ?: throw InvalidAccountException("account is not initialized")

        val messagingAddress = getMessagingAddress(applicationAddress)?.encodeHex()
            ?: throw InvalidException("can't found messaging address").also {
                logDebug("sendPhoneVerificationCodeRequest failed to get messaging address from document address:$applicationAddress")
            }
        val groupId = getGroupAddressFromConnection(messagingAddress)

        val phone = securityCodeRequest.proofs()["phoneNumber"]?.content()?.decodeToString()
        // Without a phoneNumber proof nothing is sent and an empty string is returned, whereas the
        // email variant throws in that case.
        phone?.let {

            val subject = Address.key(account!!.keychainSigningCreate())
            val verifiableCredentialRequest = CredentialVerificationRequestBuilder()
                .credentialType("VerifiableCredential", "PhoneCredential")
                .parameters("subject", subject.toString())
                .parameters("phoneNumber", phone)
                .integrityCheck()
                .expires(Timestamp.now() + 3600)
                .finish()
            val uniqueId = verifiableCredentialRequest.id().toHexString()
            sentMessages[uniqueId] = SentMessage(securityCodeRequest.id(), SentMessage.PHONE_CODE)

            val status = account!!.messageSend(
                recipient = PublicKey.decodeHex(groupId),
                content = verifiableCredentialRequest
            )
            logDebug(
                "send PhoneVerificationCode request phone:$phone status:${
                    SelfStatusName.getName(
                        status.code()
                    )
                } - to:$groupId - requestId:$uniqueId"
            )

            if (!status.success()) {
                throw SendFailedException("status:${SelfStatusName.getName(status.code())}")
            }
            return uniqueId
        }
        return ""
    }

    /**
     * Next app can handle [CredentialVerificationResponse] received from the client. [Content] will be builtin Phone Verification [ContentType]
     * Based on the content [responseStatus] will be calculated and onResponse callback will be triggered with [SecurityCodeResponse] that will have status details.
     *
     * @param trackId - id of the message
     * @param verificationResponse - [Content] will be builtin Phone Verification [ContentType] sent by the client
     *
     */
    private fun onReceivedPhoneVerificationCodeResponse(
        trackId: String,
        verificationResponse: CredentialVerificationResponse
    ) {
        // === on enum values compares the same single instances that == would.
        val responseStatus: ResponseStatus =
            if (com.taldavex.selfsdk.kmp.message.ResponseStatus.ACCEPTED === verificationResponse.status()) {
                ResponseStatus.accepted
            } else {
                ResponseStatus.rejected
            }
        val securityCodeResponse = SecurityCodeResponse.Builder()
            .setRequestId(trackId)
            .setStatus(responseStatus)
            .build()

        securityCodeResponse.setMessageId(trackId)
        onResponse?.invoke(securityCodeResponse)
    }

    /**
     * Sends message to request Phone verification details from client
     *
     * @param verificationRequest - Request object implements Message containing [DataObject] will be used in the request
     * @throws InvalidException if the messaging address of the application can't be found
     * @throws InvalidAccountException if account is not initialized
     * @throws SendFailedException if sending message from Self sdk, fails
     * @return returns requestId of the sent message.
     */
    suspend fun sendPhoneVerificationRequest(verificationRequest: VerificationRequest): String {
        account ?: throw InvalidAccountException("account is not initialized")
        val messagingAddress = getMessagingAddress(applicationAddress)?.encodeHex()
            ?: throw InvalidException("can't found messaging address").also {
                logDebug("sendPhoneVerificationRequest failed to get messaging address from document address:$applicationAddress")
            }
        val groupId = getGroupAddressFromConnection(messagingAddress)

        // A missing phone number throws a plain Exception, while a missing code returns an empty
        // string without sending.
        val phoneNumber =
            verificationRequest.proofs()["phoneNumber"]?.content()?.decodeToString()
                ?: throw Exception("missing phone number")
        val code =
            verificationRequest.proofs()["securityCode"]?.content()?.decodeToString()
                ?: return ""

        var subject = Address.key(account!!.keychainSigningCreate())

        // send request for phone verification
        val verifiableCredentialRequest = CredentialVerificationRequestBuilder()
            .credentialType("VerifiableCredential", "PhoneCredential")
            .parameters("subject", subject.toString())
            .parameters("phoneNumber", phoneNumber)
            .parameters("securityCode", code)
            .integrityCheck()
            .expires(Timestamp.now() + 3600)
            .finish()

        val uniqueId = verifiableCredentialRequest.id().toHexString()
        sentMessages[uniqueId] = SentMessage(
            verificationRequest.id(),
            SentMessage.PHONE_VERIFICATION
        )
        val status = account!!.messageSend(
            recipient = PublicKey.decodeHex(groupId),
            content = verifiableCredentialRequest
        )

        logDebug("send PhoneVerification Request status:${SelfStatusName.getName(status.code())} - to:$groupId - requestId:$uniqueId ")

        if (!status.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(status.code())}")
        }
        return uniqueId
    }

    /**
     * Next app can handle [CredentialVerificationResponse] received from the client. [Content] will be builtin Verifiable Credential [ContentType]
     * From [VerifiableCredential]s attached to [CredentialVerificationResponse] [responseStatus] will be calculated. All attached [VerifiableCredential]s will be stored in the account.
     * onResponse callback will be triggered with [VerificationResponse] that will have status details and number of remaining attempts.
     *
     * @param trackId - id of the message
     * @param verificationResponse - [CredentialVerificationResponse] will be builtin Phone Verification [ContentType] sent by the client
     *
     */
    private fun onReceivedPhoneVerificationResponse(
        trackId: String,
        verificationResponse: CredentialVerificationResponse
    ) {
        account ?: throw InvalidAccountException("account is not initialized")
        var responseStatus = ResponseStatus.accepted
        try {
            val verifiedCredentials = verificationResponse.credentials()
            if (verifiedCredentials.isNotEmpty()) {
                // mapIndexed is used only for its side effect of storing each credential; the
                // mapped list is discarded.
                verifiedCredentials.mapIndexed { index, _ ->
                    account?.credentialStore(credential = verifiedCredentials[index])
                }
            } else {
                responseStatus = ResponseStatus.rejected
            }
        } catch (ex: Exception) {
            logDebug(ex.stackTraceToString())
            responseStatus = ResponseStatus.rejected
        }

        val verifyResponse = VerificationResponse.Builder()
            .setRequestId(trackId)
            .setStatus(responseStatus)
            .build()

        // remaining attempts count is passed as a property
        verifyResponse.setProperties(mapOf("remaining_attempts" to "3"))

        verifyResponse.setMessageId(trackId)
        onResponse?.invoke(verifyResponse)
    }

    /**
     * Uploads three passport data groups and the selfie, adds a liveness presentation, then sends
     * one PassportCredential request. A missing proof throws, but only after the earlier uploads
     * have run. An upload that fails just leaves that evidence out. The selfie also goes through
     * verifyLiveness, which can add up to 30 seconds.
     */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun sendPassportVerificationRequest(verificationRequest: VerificationRequest): String {

        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }


        val messagingAddress: String? = getMessagingAddress(applicationAddress)?.encodeHex()
        if (messagingAddress == null) {
            logDebug("sendPassportVerificationRequest failed to get messaging address from document address:$applicationAddress")
            throw InvalidException("can't found messaging address")
        }

        // 1. Create connection
        val connectionAddress = getGroupAddressFromConnection(messagingAddress)

        // Get the passport data
        val dg1 = verificationRequest.proofs()["datagroup1"]?.content()
        val dg2 = verificationRequest.proofs()["datagroup2"]?.content()
        val sod = verificationRequest.proofs()["documentSecurityObject"]?.content()
        val livenessImage = verificationRequest.proofs()["selfieImage"]?.content()

        // Create the keychain address for the to be receiving credential
        val keyAddress = account!!.keychainSigningCreate()
        val subject = Address.key(keyAddress)

        // 2. Send Passport Verification Request
        val credentialVerificationRequestBuilder =
            CredentialVerificationRequestBuilder()
                .credentialType("VerifiableCredential", "PassportCredential")
                .parameters("subject", subject.toString())
                .integrityCheck().expires(Timestamp.now() + 60 * 60)


        if (dg1 != null) {
            // Upload Datagroup1
            logDebug("start uploading dg1 size:${dg1.size}")
            val dg1Object = BinaryObject.create("application/octet-stream", dg1)
            val uploadStatus: SelfStatus = suspendCoroutine { continuation ->
                account!!.objectUpload(dg1Object, true) { status: SelfStatus -> continuation.resume(status) }
            }
            logDebug("upload dg1 status:${SelfStatusName.getName(uploadStatus.code())}")

            if (uploadStatus.success()) {
                credentialVerificationRequestBuilder.evidence("datagroup1", dg1Object)
            }
        } else {
            throw InvalidParameterException("dg1 is required")
        }

        if (dg2 != null) {
            // Upload Datagroup2
            logDebug("start uploading dg2 size:${dg2.size}")
            val dg2Object = BinaryObject.create("application/octet-stream", dg2)
            val uploadStatus: SelfStatus = suspendCoroutine { continuation ->
                account!!.objectUpload(dg2Object, true) { status: SelfStatus -> continuation.resume(status) }
            }
            logDebug("upload dg2 status:${SelfStatusName.getName(uploadStatus.code())}")

            if (uploadStatus.success()) {
                credentialVerificationRequestBuilder.evidence("datagroup2", dg2Object)
            }
        } else {
            throw InvalidParameterException("dg2 is required")
        }

        if (sod != null) {
            // Upload SOD
            logDebug("start uploading sod size:${sod.size}")
            val sodObject = BinaryObject.create("application/octet-stream", sod)
            val uploadStatus: SelfStatus = suspendCoroutine { continuation ->
                account!!.objectUpload(sodObject, true) { status: SelfStatus -> continuation.resume(status) }
            }
            logDebug("upload sod status:${SelfStatusName.getName(uploadStatus.code())}")

            if (uploadStatus.success()) {
                credentialVerificationRequestBuilder.evidence("documentSecurityObject", sodObject)
            }
        } else {
            throw InvalidParameterException("sod is required")
        }

        // An empty selfie counts as missing and throws InvalidParameterException.
        if (livenessImage != null && livenessImage.isNotEmpty()) {
            // First create liveness evidence
            logDebug("start uploading livenesss image:${livenessImage.size}")

            val livenessImageObject = BinaryObject.create("image/jpg", livenessImage)
            val uploadStatus: SelfStatus = suspendCoroutine { continuation ->
                account!!.objectUpload(livenessImageObject, true) { status: SelfStatus -> continuation.resume(status) }
            }
            logDebug("upload livenesss image status:${SelfStatusName.getName(uploadStatus.code())}")

            if (uploadStatus.success()) {
                credentialVerificationRequestBuilder.evidence("sourceImage", livenessImageObject)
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
            // If verifyLiveness timed out, its empty array leaves the presentation without
            // credentials, and the presentation is still attached.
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
        // The hex request id is the key for sentMessages, and responseTo() is hex-encoded the same
        // way when the response is matched.
        val requestId = request.id().toHexString()
        // VERIFICATION has no branch in handleReceivedMessage, so the reply reaches
        // onReceivedVerificationResponse.
        sentMessages[requestId] = SentMessage(verificationRequest.id(), SentMessage.VERIFICATION)
        val status =
            account!!.messageSend(PublicKey.decodeHex(connectionAddress), request)
        logDebug("send Passport request status:${SelfStatusName.getName(status.code())} to:$connectionAddress - requestId:$requestId ")

        if (!status.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(status.code())}")
        }

        return requestId
    }

    /**
     * The fallback handler stores any credentials and reports accepted when at least one arrived.
     * The track id comes from sentMessages and is empty for requests that were never recorded.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun onReceivedVerificationResponse(credentialVerificationResponse: CredentialVerificationResponse) {
        val requestId = credentialVerificationResponse.responseTo().toHexString()
        val trackId = sentMessages[requestId]?.trackId.orEmpty()

        var status = ResponseStatus.accepted
        try {
            val credentials = credentialVerificationResponse.credentials()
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
                setMessageId(trackId)
            }

        onResponse?.invoke(response)
    }

    /**
     * Uploads the front image, runs a document scan, and answers onResponse directly with the
     * app's request id. Nothing is added to sentMessages and no message is sent.
     */
    public suspend fun sendDocumentVerificationRequest(verificationRequest: VerificationRequest) {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val documentImage = verificationRequest.proofs()["frontImage"]?.content() ?: throw InvalidParameterException("document image is required")
        val documentImageObject = BinaryObject.create("image/jpg", documentImage)
        val uploadDocumentImageStatus = suspendCoroutine {
                cont -> account!!.objectUpload(documentImageObject, true) { status -> cont.resume(status) }
        }

        logDebug("upload documentImage status:${SelfStatusName.getName(uploadDocumentImageStatus.code())}")
        if (!uploadDocumentImageStatus.success()) {
            throw SendFailedException("document image upload was unsuccessful")
        }
        val scanDocumentImageStatus = suspendCoroutine {
            cont -> account!!.documentScan(documentImageObject) { status, _, _ ->
                cont.resume(status)
            }
        }

        val responseStatus = if (scanDocumentImageStatus.success()) {
            ResponseStatus.accepted
        } else {
            ResponseStatus.rejected
        }

        val response = VerificationResponse.Builder().setRequestId(verificationRequest.id()).setStatus(responseStatus).build()
        response.setMessageId(verificationRequest.id())
        onResponse?.let {
            it(response)
        }
    }

    /**
     * Opens an inbox expiring 6 * 60 after now and returns its hex. Throws if the inbox cannot be
     * opened.
     */
    public suspend fun openInbox(): String {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val expires = Timestamp.now() + 6 * 60
        val inboxAddress = suspendCoroutine {
                cont -> account?.inboxOpen(expires) { status, asAddress ->
            logDebug("inbox open status:${SelfStatusName.getName(status.code())}")
            cont.resume(if (status.success()) asAddress else null)
        }}
        return inboxAddress?.encodeHex()?.also { logDebug("openInbox asAddress:$it") }
            ?: throw Exception("Can't open inbox")
    }

    /**
     * Opens an inbox, creates an out-of-band key package expiring 3600 after now, wraps it in a
     * discovery request and renders it as SVG QR bytes. Sandbox instances set TARGET_SANDBOX,
     * which parseQRCode reads back as DiscoveryData.sandbox.
     */
    public suspend fun generateQRCodeSVG(): ByteArray {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        // the inbox is opened with the SDK's default expiry
        val inboxAddress = suspendCoroutine {
                cont -> account!!.inboxOpen { status, asAddress ->
            cont.resume(if (status.success()) asAddress else null)
        }}
        val asAddress = inboxAddress ?: throw Exception("Can't open inbox")
        logDebug("asAddress:${asAddress.encodeHex()}")
        val expires = Timestamp.now() + 3600
        val keyPackage = account!!.connectionNegotiateOutOfBand(asAddress, expires)
        val message = DiscoveryRequestBuilder()
            .keyPackage(keyPackage)
            .expires(expires)
            .finish()
        val anonymousMessage = AnonymousMessage.fromContent(message)
        if (sandbox) {
            anonymousMessage.setFlags(FlagSet(Flag.TARGET_SANDBOX))
            logDebug("anonymousMessage add flag sandbox")
        }
        return anonymousMessage.encodeQR(QrEncoding.SVG)
    }

    /**
     * Handles a scanned QR payload and acts only on discovery requests: it establishes out of
     * band, then answers the key package's sender. Empty data returns at once. All errors are
     * logged and swallowed, including a failed inbox or establish step, and such a failure also
     * skips the discovery response.
     */
    public suspend fun handleConnectionFromQR(data: ByteArray){
        logDebug("handleConnectionFromQR")
        if (data.isEmpty()) return

        try {
            val anonymousMessage = AnonymousMessage.decodeBytes(data)
            val content = anonymousMessage.content()
            when (content.contentType()) {
                ContentType.DISCOVERY_REQUEST -> {
                    val discoveryRequest = DiscoveryRequest.decode(content)
                    val fromAddress = discoveryRequest.keyPackage().fromAddress()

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

        val sendStatus = account?.messageSend(to, discoveryResponse)
        val statusCode = sendStatus?.code()

        logDebug(
            "send Discovery response status:${SelfStatusName.getName(statusCode)}" +
                    " - to:${to.encodeHex()} - requestId:${discoveryResponse.id().toHexString()} "
        )
    }


    /**
     * Builds one detail per request detail, each with one parameter. ComparisonOperator.valueOf
     * throws IllegalArgumentException for a name not in that enum. Without an account the status
     * is null and SendFailedException is thrown. Returns the request id as hex, which the reply
     * carries as responseTo.
     */
    public suspend fun sendCredentialPresentationRequest(credentialRequest: CredentialRequest): String {

        val builder = CredentialPresentationRequestBuilder()
            .presentationType(credentialRequest.types().toTypedArray())
            .expires(Timestamp.now() + 3600)

        for (detail in credentialRequest.details()) {
            builder.details(detail.types().toTypedArray(), arrayOf(
                CredentialPresentationDetailParameter.create(
                    comparisonOperator = ComparisonOperator.valueOf(detail.comparisonOperator()),
                    subject = detail.subject(),
                    value = detail.value()
                )
            ))
        }
        val credentialPresentationRequest = builder.finish()

        // toIdentifier() must be hex, since it is decoded into a public key; a connection's identifier resolves to its group.
        val status = account?.messageSend(PublicKey.decodeHex(getGroupAddressFromConnection(credentialRequest.toIdentifier())), credentialPresentationRequest)
        logDebug(
            "send CredentialPresentation request status: ${SelfStatusName.getName(status?.code())}" +
                    " - to:${credentialRequest.toIdentifier()} - requestId:${credentialPresentationRequest.id().toHexString()}"
        )

        if (status?.success() == true) {
            return credentialPresentationRequest.id().toHexString()
        } else {
            throw SendFailedException("status:${SelfStatusName.getName(status?.code())}")
        }
    }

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

                // Each parameter becomes one Claim carrying its detail's types, with the operator
                // passed by its enum name. getCredentialsByClaims treats any name outside its six
                // strings as incompatible.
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

        onRequest?.let {
            it(credentialRequest)
        }
    }

    /**
     * Handles a credential presentation response
     */
    private suspend fun onReceivedCredentialPresentationResponse(toAddress: PublicKey, fromAddress: PublicKey, messageId: ByteArray, response: CredentialPresentationResponse) {
        // Types from all presentations are concatenated, so two presentations of the same type
        // list it twice. Every credential becomes one app model.
        val requestId = response.responseTo().toHexString()

        logDebug("onReceivedCredentialVerificationResponse to:${toAddress.encodeHex()} - from:${fromAddress.encodeHex()} - requestId:${requestId}")

        val credentials = arrayListOf<com.taldavex.kmp.models.Credential>()
        val types = arrayListOf<String>()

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
                // A rejected response carries a presentation with no credentials.
                credentialResponse.credentials().forEach {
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

            logDebug("credentials response count:${credentials.size} - status:${credentialResponse.status().name}")
            logDebug("send CredentialPresentation response status:${SelfStatusName.getName(responseStatus.code())} - to:${credentialResponse.toIdentifier()} - responseId:${response.id().toHexString()}")

            // The notification is sent whatever the message send status was.
            val chatSummary = response.summary()
            account!!.notificationSend(toPublicKey, chatSummary) {
                logDebug("notification send status:${SelfStatusName.getName(it.code())} - body:${chatSummary.body}")
            }
        } catch (ex: Exception) {
            // Every failure, including the NullPointerException from a missing account, is
            // rethrown as SendFailedException with the original cause attached.
            throw SendFailedException(ex.message ?: "sendCredentialPresentationResponse failed", ex)
        }
    }

    /**
     * Sends a credential verification request
     */
    suspend fun sendCredentialVerificationRequest(toAddress: String, verificationRequest: VerificationRequest) {
        // Sends a request for the given types straight to toAddress, without the group lookup. The
        // send status is only logged and no sentMessages entry is made, so a reply reaches
        // onReceivedVerificationResponse with an empty track id.
        val timeout = 60 * 60

        val linkAddress = account!!.keychainSigningCreate()

        // the newly created address the requested credential should be issued to
        val subAddress = Address.key(linkAddress)

        val request = CredentialVerificationRequestBuilder()
            .credentialType(*verificationRequest.types().toTypedArray())
            .parameters("subject", subAddress.toString())
            // the request's properties (an OrganisationCredential's "organisationName") go as parameters
            .apply { verificationRequest.properties().forEach { (name, value) -> parameters(name, value) } }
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

        params.forEach {
            val key = it.key()
            val value = it.value()

            logDebug("param: ${key} - ${value}")
        }

        // OrganisationCredential wins when both types are present. Requests of any other type are
        // logged and dropped.
        if (types.contains("OrganisationCredential")) {
            handleOrganisationCredentialVerificationRequest(fromAddress, requestId, request)
        } else if (types.contains("AgreementCredential")) {
            onReceivedAgreementCredentialVerificationRequest(fromAddress, toAddress, requestId, request)
        }
    }

    /**
     * Creates an organisation identity and an application identity, each with invocation,
     * assertion and authentication keys. It issues and stores an OrganisationCredential and an
     * ApplicationCredential whose proxyOf names the organisation, then replies CREATED with both.
     * If either identity execution fails, it returns without replying.
     */
    internal suspend fun handleOrganisationCredentialVerificationRequest(
        fromAddress: PublicKey, requestId: ByteArray, request: CredentialVerificationRequest
    ) {
        if (this.account == null) throw InvalidAccountException("account is not initialized")

        // get the organisation name
        var organisationName : String? = null

        // A non-String organisationName fails the cast. A missing one stays null until the !!
        // below, which runs after both identities exist.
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
            logDebug("execute organisationOperation status:${SelfStatusName.getName(status.code())}")
            return
        }

        // generate an application identifier and keys
        val applicationIdentifierAddress = account!!.keychainSigningCreate()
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
            logDebug("execute applicationOperation status:${SelfStatusName.getName(status.code())}")
            return
        }

        // build organisation and application AUREs
        val organisationSubject = Address.aure(organisationIdentifierAddress);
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
            .status(com.taldavex.selfsdk.kmp.message.ResponseStatus.CREATED)
            .credential(organisationVerifiedCredential)
            .credential(applicationVerifiedCredential)
            .finish()

        // send the response to the requester
        val responseStatus = account!!.messageSend(fromAddress, response)

        logDebug("send OrganisationCredential response status:${'$'}${SelfStatusName.getName(responseStatus.code())} - requestId:${requestId.toHexString()} - responseId:${response.id().toHexString()}")
    }

    /**
     * Takes the first proof presentation, that presentation's first credential, and the first
     * evidence item as the terms; an empty array throws. After downloading the terms, it stores
     * the credential and asks the app through onRequest.
     */
    private suspend fun onReceivedAgreementCredentialVerificationRequest(
        fromAddress: PublicKey, toAddress: PublicKey, requestId: ByteArray, request: CredentialVerificationRequest
    ) {
        if (this.account == null) throw InvalidAccountException("account is not initialized")

        // obtain the supplied proof
        val proof = request.proof()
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

                if (!status.success()) { cont.resume(null); } else { cont.resume(binaryObject) }
            }
        }
        val termData = decryptedTerms?.data()

        // check if the terms couldn't be downloaded
        if (decryptedTerms == null || termData == null) {
            logDebug("can't download or decrypt term data")
            return
        }

        // extract the claims from the verified credential
        val receivedClaims = agreementCredential.credentialSubjectClaims()

        logDebug("agreement credential issuer:${agreementCredential.issuer()} - claims: $receivedClaims")

        // store the credential
        account!!.credentialStore(agreementCredential)

        val term = DataObject.Builder()
            .setData(termData)
            .setContentType(decryptedTerms.mimeType())
            .build()

        val verificationRequest = VerificationRequest.Builder()
            .setId(requestId.toHexString())
            .setToIdentifier(toAddress.encodeHex())
            .setFromIdentifier(fromAddress.encodeHex())
            .setProofs(mapOf("terms" to term))
            .setTypes(agreementCredential.credentialType().toList())
            .build()

        val issuerKey = agreementCredential.issuer().address().encodeHex()

        if (issuerKey.isNotEmpty()) {
            // sendAgreementCredentialVerificationResponse looks up the stored credential by this
            // issuerAddress first.
            verificationRequest.addProperties(mapOf("issuerAddress" to issuerKey))
        }

        onRequest?.invoke(verificationRequest)
    }

    /**
     * agreement credential verification response
     */
    suspend fun sendAgreementCredentialVerificationResponse(verificationResponse: VerificationResponse) {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }

        val requestIssuerAddress = verificationResponse.properties()["issuerAddress"] as String?

        // agreement credential lookup
        val agreementCredential = (if (!requestIssuerAddress.isNullOrEmpty()) {
            account!!.credentialLookupByIssuer(PublicKey.decodeHex(requestIssuerAddress))
                .lastOrNull()
        } else if (!verificationResponse.fromIdentifier().isNullOrEmpty()) {
            account!!.credentialLookupByIssuer(PublicKey.decodeHex(verificationResponse.fromIdentifier()))
                .lastOrNull()
        } else {
            account!!.credentialLookupByCredentialType(verificationResponse.types().toTypedArray())
                .lastOrNull()
        }) ?: throw CredentialNotFoundException("agreement not found")

        val receivedClaims = agreementCredential.credentialSubjectClaims()
        logDebug("agreement lookup issuer:${agreementCredential.issuer()} - claims: $receivedClaims")

        // Four fresh keys. identifierAddress becomes the identifier, invocationAddress gets invocation,
        // assertionAddress gets assertion, and signingAddress gets verification, authentication and
        // messaging.
        val signingAddress = account!!.keychainSigningCreate()
        val identifierAddress = account!!.keychainSigningCreate()
        val invocationAddress = account!!.keychainSigningCreate()
        val assertionAddress = account!!.keychainSigningCreate()

        // Sequence 0 with timestamp 0 creates a new identity at identifierAddress. Every key granted
        // here also signs, together with the identifier key.
        val operation = OperationBuilder()
            .identifier(identifierAddress)
            .sequence(0)
            .timestamp(0)
            .grantEmbeddedSigning(
                invocationAddress,
                RoleSet(
                    arrayOf(
                        Role.INVOCATION
                    )
                )
            )
            .grantEmbeddedSigning(
                assertionAddress,
                RoleSet(
                    arrayOf(
                        Role.ASSERTION
                    )
                )
            )
            .grantEmbeddedSigning(
                signingAddress,
                RoleSet(
                    arrayOf(
                        Role.VERIFICATION,
                        Role.AUTHENTICATION,
                        Role.MESSAGING
                    )
                )
            )
            .signWith(identifierAddress)
            .signWith(invocationAddress)
            .signWith(assertionAddress)
            .signWith(signingAddress)
            .finish()

        // Execute the identity operation
        account!!.identityExecute(operation) { status ->
            logDebug("identity execute status:${SelfStatusName.getName(status.code())}")
        }

        // Creating the claims and contract for cross-signing
        // Subject and issuer are the same new identity, so the countersigned contract is
        // self-issued and carries the received claims unchanged.
        val agreementSubject =
            Address.aure(identifierAddress) // the address to be used to identify the agreement subject in the final signed contract
        val agreementIssuer =
            Address.aure(identifierAddress) // the address to be used to identify the agreement issuer in the final signed contract

        // Signing with assertionAddress works only because the operation above granted it the
        // assertion role.
        val agreementContract = CredentialBuilder()
            .credentialType(verificationResponse.types().toTypedArray())
            .credentialSubject(agreementSubject)
            .credentialSubjectClaims(receivedClaims)
            .issuer(agreementIssuer)
            .validFrom(Timestamp.now())
            .signWith(
                assertionAddress,
                Timestamp.now()
            ) // sign with the assertion key
            .finish()

        // The countersigned credential is issued and stored even when the app rejected. It is
        // attached only on acceptance, with CREATED; otherwise the reply is NOT_ACCEPTABLE with no
        // credential.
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
        val groupPublicKey =
            PublicKey.decodeHex(groupAddress) // the group chat with the agreement issuer
        val sendStatus =
            account!!.messageSend(
                groupPublicKey,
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
        // Without an account the request is dropped without notice.
        if (account == null) {
            return
        }
        val documentOperationArr = mutableListOf<DocumentOperationModel>()
        for (payload in signingRequest.payloads()) {
            // Any payload other than an identity document operation throws before anything is
            // saved, so a mixed request is rejected as a whole.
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
            docOperationModel.operationHex = operation.encodeBytes().toHexString()
            documentOperationArr.add(docOperationModel)
        }

        val details = arrayListOf<Claim>()
        // A liveness requirement reaches the app as a sourceImageHash claim on LivenessCredential.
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
        // Saved under the message id, which is also the id the app receives. sendSigningResponse
        // and sendLivenessVerificationRequest look the request up by that id.
        signingRequestModel.id = messageId.toHexString()
        signingRequestModel.operations.addAll(documentOperationArr)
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
        // A rejection sends NOT_ACCEPTABLE straight to fromIdentifier and never reads the stored
        // operations.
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
            if (item.data().isNotEmpty()) {
                val cred = VerifiableCredential.decodeBytes(item.data())
                credentialArr.add(cred)
            }
        }

        // Acceptance requires the saved request. A missing one throws after the credentials are
        // decoded but before anything is sent.
        val request = selfDao.getSigningRequest(signingResponse.requestId())
        if (request == null) {
            logDebug("can't find signing request in database id:${signingResponse.requestId()}")
            throw InvalidException("can't find signing request in database")
        }

        for (operationItem in request.operations) {
            val docAddress = PublicKey.decodeHex(operationItem.documentAddress)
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

            // Each action whose description address has associated keys in this keychain adds one
            // LivenessPresentation with all given credentials. The holder is that key under the
            // action's controller, or under the document when no controller is set. An operation
            // with two such actions adds two presentations.
            for (action in operation.actions()) {
                if (action.description()?.address() is PublicKey) {
                    val keyToSignWith = action.description()?.address() as PublicKey
                    val controller = action.description()?.controller()
                    val keys =
                        account!!.keychainSigningAssociatedTo(keyToSignWith)
                    if (keys.isNotEmpty()) {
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

            // With no matching action key, the document's first INVOCATION key is used. If there
            // is none, the payload goes out with an empty key list.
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

            // Signed before its payload is added to the response.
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

    /**
     * Creates an identity shared with the connection and sends it in a signing request.
     * @param signingRequest the request naming the connection to send to
     */
    suspend fun sendSigningRequest(signingRequest: com.taldavex.kmp.models.SigningRequest) {
        if(account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        // toIdentifier must be a connection id. The row's two identifiers are filled by
        // sendIntroduction and handleReceivedIntroduction.
        val connection = selfDao.getConnection(signingRequest.toIdentifier()) ?: throw InvalidParameterException("can't find toAddress")
        val fromAddress = PublicKey.decodeHex(connection.myIdentifierAddress)
        val toAddress = PublicKey.decodeHex(connection.theirIdentifierAddress)

        val identityDocument = suspendCoroutine<Document?> { continuation ->
            account!!.identityResolve(toAddress) { _, document -> continuation.resume(document) }
        }

        // Takes the first INVOCATION key of the peer's document and of ours. If either is missing,
        // InvalidException is thrown with an empty message.
        val remoteInvocationKey = identityDocument?.signingKeysWithRoles(RoleSet(arrayOf(Role.INVOCATION)))?.firstOrNull()
        val localInvocationKey = account!!.keychainSigningAssociatedWith(fromAddress, RoleSet(arrayOf(Role.INVOCATION))).firstOrNull()

        // create shared identity
        if(localInvocationKey != null && remoteInvocationKey != null) {
            val identifierKey = account!!.keychainSigningCreate()

            // The shared identity references each side's invocation key under its own identifier.
            // It is signed by the new identifier key and our invocation key only, then sent as a
            // signing request that requires liveness.
            val identityOperation = OperationBuilder().identifier(identifierKey).sequence(0).timestamp(0)
                .grantReferenced(Method.AURE, fromAddress, localInvocationKey, RoleSet(arrayOf(Role.INVOCATION)))
                .grantReferenced(Method.AURE, toAddress, remoteInvocationKey, RoleSet(arrayOf(Role.INVOCATION)))
                .signWith(identifierKey)
                .signWith(localInvocationKey)
                .finish()
            account!!.identitySign(identityOperation)

            // Sent to the connection address itself, not to its group.
            val recipientKey = PublicKey.decodeHex(signingRequest.toIdentifier())
            val content: Content =  SigningRequestBuilder()
                .payload(SigningIdentityDocumentOperation.create(identifierKey, identityOperation))
                .requireLiveness()
                .finish()
            val status = account?.messageSend(recipientKey, content)
            logDebug("send signingRequest status:${SelfStatusName.getName(status?.code())} to:${signingRequest.toIdentifier()} - requestId:${content.id().toHexString()}")
        } else {
            throw InvalidException("")
        }
    }

    /**
     * Issues a self-signed DisplayNameCredential with the fixed name "Test User" from a new key,
     * and answers the request ACCEPTED.
     */
    private suspend fun handleDisplayNameCredentialRequest(fromAddress: PublicKey, requestId: ByteArray, request: CredentialVerificationRequest) {
        // create credential
        val credentialKeyAddress = account!!.keychainSigningCreate()
        val credentialIssuerAddress = Address.key(credentialKeyAddress)
        val credentialSubjectAddress = Address.key(credentialKeyAddress)
        val validFrom = Timestamp.now()
        val displayNameCredential: com.taldavex.selfsdk.kmp.credential.Credential = CredentialBuilder()
            .credentialType(arrayOf("VerifiableCredential", "DisplayNameCredential"))
            .credentialSubject(credentialSubjectAddress)
            .credentialSubjectClaim("displayName", "Test User")
            .issuer(credentialIssuerAddress)
            .validFrom(validFrom)
            .signWith(credentialKeyAddress, validFrom)
            .finish()

        // issue credential
        val displayNameVerifiableCredential: VerifiableCredential = account!!.credentialIssue(displayNameCredential)

        val response: Content = CredentialVerificationResponseBuilder()
            .responseTo(requestId)
            .status(com.taldavex.selfsdk.kmp.message.ResponseStatus.ACCEPTED)
            .credential(displayNameVerifiableCredential)
            .finish()
        val sendStatus = account?.messageSend(fromAddress, response)
        logDebug("send CredentialVerification response status:${SelfStatusName.getName(sendStatus?.code())} - to:${fromAddress.encodeHex()} - requestId:${response.id().toHexString()} ")
    }

    /**
     * Sends to the connection's group. A bad reference hex is logged and dropped, and attachments
     * that fail to upload are left out. A failed send throws; after a successful one, a
     * notification with the chat summary follows. Returns the chat id as hex.
     */
    suspend fun sendChatMessage(toAddress: String, content: String, reference: String?, attachments: List<Attachment>): String {
        if(account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val groupAddress = getGroupAddressFromConnection(toAddress)
        val parsedToAddress = PublicKey.decodeHex(groupAddress)
        val builder = ChatBuilder().message(content)

        try {
            reference?.let {
                if(it.isNotEmpty()) {
                    builder.reference(it.hexToByteArray())
                }
            }
        } catch (t: Exception) {
            Logger.e("parse reference error $reference", t)
        }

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
        logDebug("send chat status:${SelfStatusName.getName(status.code())} - to:$groupAddress - messageId:$messageId")
        if(content.isNotEmpty()) {
            logDebug("sent content: $content")
        }

        if (!status.success()) {
            throw SendFailedException("status:${SelfStatusName.getName(status.code())}")
        }
        // send a notification with the chat summary
        val summary = chat.summary()
        account!!.notificationSend(parsedToAddress, summary) { notificationStatus ->
            logDebug("send chat notification status:${SelfStatusName.getName(notificationStatus.code())} - summary:$summary")
        }

        return messageId
    }

    /**
     * Downloads every attachment in order and leaves out any that fail. A missing hash becomes an
     * empty string, and the reference comes back as hex or null.
     */
    private suspend fun onReceivedChatMessage(fromAddress: PublicKey, messageId: ByteArray, chat: Chat) {
        if(account == null) {
            throw InvalidAccountException("account is not initialized")
        }

        val attachments = mutableListOf<Attachment>()
        val encryptedObjects = chat.attachments()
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
        onMessage?.let { it(chatMsg) }
    }


    /**
     * Nothing is sent, and "" is returned, when both lists are empty. Ids that are blank or not
     * valid hex are skipped. The built receipt's id is returned even when sending failed or there
     * is no account.
     */
    suspend fun sendReceipt(receipt: com.taldavex.kmp.models.Receipt): String{
        val toAddress = receipt.toIdentifier()
        val groupAddress = getGroupAddressFromConnection(toAddress)
        if (receipt.delivered().isEmpty() && receipt.read().isEmpty()) return ""

        val builder = com.taldavex.selfsdk.kmp.message.ReceiptBuilder()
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

        val sendStatus = account?.messageSend(PublicKey.decodeHex(groupAddress), content)

        logDebug("send receipt status:" + SelfStatusName.getName(sendStatus?.code()) + " - to:" + groupAddress + " \ndelivered:" + receipt.delivered() + " \nread:" + receipt.read())

        return content.id().toHexString()
    }

    /**
     * Empty ids are dropped before hex encoding, and the receipt is delivered through onMessage,
     * the same callback chats use.
     */
    private suspend fun onReceivedReceipt(toAddress:PublicKey, fromAddress:PublicKey, messageId:ByteArray, receipt: com.taldavex.selfsdk.kmp.message.Receipt){
        val deliveredIds = receipt.delivered().filter { it.isNotEmpty() }.map { it.toHexString() }
        val readIds = receipt.read().filter { it.isNotEmpty() }.map { it.toHexString() }

        logDebug("received receipt from:" + fromAddress.encodeHex() + "\ndelivered:" + deliveredIds + "\nread:" + readIds)

        val receiptMsg = com.taldavex.kmp.models.Receipt.Builder()
            .setToIdentifier(toAddress.encodeHex())
            .setFromIdentifier(fromAddress.encodeHex())
            .setRead(readIds)
            .setDelivered(deliveredIds)
            .build()

        onMessage?.invoke(receiptMsg)

    }

    /**
     * Decrypts a push payload for the given exchange key and reads only the first summary
     * description; no descriptions gives null. Only CHAT_MESSAGE descriptions carry message text,
     * and other types get an empty string.
     */
    fun decryptNotification(forAddress:String, payload:String): Notification? {
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }
        val notification = account!!.notificationReceive(com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey.decodeHex(forAddress), payload)
        val contentSummary = notification.contentSummary()
        val descriptions = contentSummary.descriptions()
        if (descriptions.isEmpty()){
            logDebug("decrypt push notification failed id:" + notification.id().toHexString())
            return null
        }
        val description = descriptions.first()

        logDebug("decrypt push notification id:" + notification.id().toHexString() + " - type:" + description.descriptionType().name)

        var msg = ""
        when(description.descriptionType()) {
            ContentSummaryDescriptionType.CHAT_MESSAGE -> {
                msg = description.chatMessage() ?: ""
            }
            else -> {}
        }
        return Notification.Builder().setId(notification.id().toHexString())
            .setType(description.descriptionType().name)
            .setMessage(msg)
            .setFromIdentifier(notification.fromAddress().encodeHex())
            .build()
    }

    /**
     * Builds the message that onReceivedAgreementCredentialVerificationRequest expects: the terms
     * as the first evidence item, and an AgreementPresentation holding a self-issued
     * AgreementCredential as the first proof. The identity execution is not awaited, and the
     * upload status is not checked.
     */
    suspend fun sendTestAgreement(address: String){
        val groupAddress = getGroupAddressFromConnection(address)

        val terms = "hello".encodeToByteArray()
        val termsResource = com.taldavex.selfsdk.kmp.asset.BinaryObject.create("text/plain", terms)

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

        account!!.identityExecute(operation) { }

        account!!.objectStore(termsResource)
        val status: SelfStatus = suspendCoroutine{ continuation ->
            account!!.objectUpload(termsResource, false){ result ->
                // resume routine with result value
                continuation.resume(result)
            }
        }

        val claims = hashMapOf<String, Any>()

        // A null hash throws here through the !!.
        claims["termsHash"] = termsResource.hash()!!.toHexString()

        val myParty = hashMapOf<String, String>()
        myParty["type"] = "signatory"
        myParty["id"] = subject.toString()
        claims["parties"] = arrayOf(myParty)


        val arazzoUnsignedCredential = com.taldavex.selfsdk.kmp.credential.CredentialBuilder()
            .credentialType(arrayOf("VerifiableCredential", "AgreementCredential"))
            .credentialSubject(subject)
            .credentialSubjectClaims(claims)
            .issuer(issuer)
            .validFrom(com.taldavex.selfsdk.kmp.time.Timestamp.now())
            .signWith(assertionAddress, com.taldavex.selfsdk.kmp.time.Timestamp.now())
            .finish()

        val signedArazzoCredentials = account!!.credentialIssue(arazzoUnsignedCredential)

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

    /**
     * Saves the registration flag for the path only when the status is success.
     */
    private fun setupAfterConnectedResult(trimmedPath: String, status: com.taldavex.selfsdk.kmp.error.SelfStatus, token: Token) {
        logDebug("account register " + SelfStatusName.getName(status.code()))
        if (status.success()) {
            preferenceManager.saveRegistrationStatus(trimmedPath)
        }
    }

    /**
     * Reports the disconnect reason code through onStatus, or 0 when no reason is given.
     */
    private fun onInitDisconnected(reason: com.taldavex.selfsdk.kmp.error.SelfStatus?) {
        logDebug("KMP: $environment disconnected " + SelfStatusName.getName(reason?.code()))
        onStatus?.invoke(reason?.code() ?: 0)
    }

    private fun onInitAcknowledgement(reference: com.taldavex.selfsdk.kmp.event.Reference) {
        logDebug("KMP: onAcknowledgement ref:" + reference.id().toHexString())
    }

    private fun onInitError(reference: com.taldavex.selfsdk.kmp.event.Reference, error: com.taldavex.selfsdk.kmp.error.SelfStatus) {
        logDebug("KMP: onError ref:" + reference.id().toHexString() + " - code:" + error.code() + " - " + error.errorMessage())
    }

    private fun groupPublishCommit(commit: com.taldavex.selfsdk.kmp.event.Commit) {
        logDebug("KMP onCommit from:" + commit.fromAddress().encodeHex())
    }

    /**
     * Suspending handlers run on interactorScope so that the SDK callback returns at once.
     * Messages and welcomes follow the same pattern.
     */
    private fun groupPublishKeyPackage(keyPackage: com.taldavex.selfsdk.kmp.event.KeyPackage) {
        interactorScope.launch  {
            configureStatusKeyPackage(keyPackage)
        }
    }

    private fun receiveEnvelopeContent(message: com.taldavex.selfsdk.kmp.event.Message) {
        interactorScope.launch {
            configureStatusMessage(message)
        }
    }

    private fun groupReceiveProposal(proposal: com.taldavex.selfsdk.kmp.event.Proposal) {
        logDebug("KMP: onProposal from:" + proposal.fromAddress().encodeHex())
    }

    private fun groupReceiveWelcome(welcome: com.taldavex.selfsdk.kmp.event.Welcome) {
        interactorScope.launch {
            configureStatusWelcome(welcome)
        }
    }

    /**
     * Group messages get the same handling as individual messages.
     */
    private fun groupReceiveMessage(message: com.taldavex.selfsdk.kmp.event.Message) = receiveEnvelopeContent(message)

    private fun environmentAvailableEvent(status: String, environment: String) {
        logDebug("KMP: $environment environment $status")
    }

    private suspend fun configureStatusKeyPackage(keyPackage: com.taldavex.selfsdk.kmp.event.KeyPackage) {
        handleReceivedKeyPackage(keyPackage, false)
    }

    private suspend fun configureStatusMessage(message: com.taldavex.selfsdk.kmp.event.Message) = handleReceivedMessage(message)

    private suspend fun configureStatusWelcome(welcome: Welcome) = handleReceivedWelcome(welcome)

    /**
     * trackId is the id put on the eventual response model. name selects the handler in
     * handleReceivedMessage.
     */
    internal data class SentMessage(val trackId: String, val name: String, val value: Any? = null, val completion: ((arg: Any?) -> Unit)? = null) {
        companion object {
            val LIVENESS_VERIFICATION = "liveness_verification"
            val EMAIL_CODE = "email_code"
            val EMAIL_VERIFICATION = "email_verification"
            val PHONE_CODE = "phone_code"
            val PHONE_VERIFICATION = "phone_verification"
            val VERIFICATION = "verification"
            val CREDENTIALS_EXCHANGE = "credentials_exchange"
        }
    }

    companion object {
        /**
         * The map lives in the companion object, so all instances share it.
         */
        // sentMessages maps the request id of each sent message (generated by the sdk)
        // to the information about that sent message
        // Requests sent so far, keyed by request id, so that responses can be matched to them
        // sent requests keyed by hex request id
        internal val sentMessages: MutableMap<String, SentMessage> = java.util.concurrent.ConcurrentHashMap()

        /**
         * Unknown keys are ignored, lenient parsing and trailing commas are accepted, and with
         * explicitNulls false, null properties are left out when encoding and missing nullable
         * ones decode as null.
         */
        internal val jsonSerializer = Json {
            ignoreUnknownKeys = true
            isLenient = true
            allowTrailingComma = true
            explicitNulls = false
        }

        private fun sendAgreementCredentialVerificationResponse(interactor: SelfNextInteractor, status: SelfStatus) {
            interactor.logDebug("identityExecute status:" + SelfStatusName.getName(status.code()))
        }

        private fun sendChatMessage(interactor: SelfNextInteractor, summary: ContentSummary, status: SelfStatus) {
            interactor.logDebug("send chat notification status:" + SelfStatusName.getName(status.code()) + " - id:" + summary.id().toHexString())
        }

        private fun sendCredentialPresentationResponse(interactor: SelfNextInteractor, summary: ContentSummary, status: SelfStatus) {
            interactor.logDebug("send CredentialPresentation response notification status:" + SelfStatusName.getName(status.code()) + " - id:" + summary.id().toHexString())
        }

        private fun sendTestAgreement(status: SelfStatus) {
        }

        // Builds the platform attestation (Play Integrity on Android, DeviceCheck elsewhere) for the integrity request.
        private fun groupReceiveIntegrity(interactor: SelfNextInteractor, integrity: Integrity): Attestation {
            // SelfSdkKMP's application address takes precedence. The interactor's address is used
            // only when that one is empty.
            val applicationAddress = SelfSdkKMP.applicationAddress.ifEmpty {
                interactor.applicationAddress
            }

            interactor.logDebug("packageName:" + interactor.preferenceManager.packageName)
            interactor.logDebug("onIntegrity hash hex: ${integrity.requestHash().toHexString()} - application address:${applicationAddress}")

            val callback = SelfSdkKMP.onAttestationInfo
            val deviceAttest = callback(integrity.requestHash())

            val attestation: Attestation = if (Platform.platformName() == "android") {
                val token: String? = deviceAttest["idToken"]
                // A missing or empty idToken yields empty bytes rather than an error. A present
                // token is sent as its UTF-8 bytes.
                val bytes = if (token?.isNotEmpty() == true) {
                    token.encodeToByteArray()
                } else {
                    byteArrayOf()
                }

                Attestation.playIntegrity(
                    applicationAddress = PublicKey.decodeHex(applicationAddress),
                    bytes
                )
            } else {
                val token: String? = deviceAttest["appattest"]
                // The appattest value is unpadded URL-safe base64 and is decoded to raw bytes.
                val bytes = if (token?.isNotEmpty() == true) {
                    Utils.base64UrlNoPadding.decode(deviceAttest["appattest"]!!)
                } else {
                    byteArrayOf()
                }

                Attestation.deviceCheck(
                    applicationAddress = PublicKey.decodeHex(applicationAddress),
                    bytes
                )
            }

            return attestation
        }

        /**
         * Reads a QR payload without an interactor. For a discovery request it returns the request
         * id, the sender hex and the sandbox flag. It returns null for empty data, any other
         * content, or a decode error.
         */
        suspend fun parseQRCode(data: ByteArray): DiscoveryData? {
            if (data.isEmpty()) {
                return null
            }

            try {
                val message = AnonymousMessage.decodeBytes(data)
                val sandbox = message.flags().has(Flag.TARGET_SANDBOX)
                Logger.d("parseQRCode sandbox:$sandbox")

                val summary = message.content()
                val contentType = summary.contentType()

                if (contentType == ContentType.DISCOVERY_REQUEST) {
                    val request = DiscoveryRequest.decode(summary)
                    val requestId = summary.id().toHexString()
                    val senderAddress = request.keyPackage().fromAddress().encodeHex()

                    return DiscoveryData(requestId, senderAddress, sandbox)
                } else {
                    return null
                }
            } catch (ex: Exception) {
                Logger.e("parseQRCode", ex)
                return null
            }
        }
    }
}

/**
 * Resumes the continuation with the group address of the accepted connection.
 */
internal fun CancellableContinuation<String?>.resumeOnConnectionAccepted(groupAddress: String) = resume(groupAddress)
