/*
 * Wraps one SelfNextInteractor and exposes its account features (registration, message sending,
 * credential lookup, key-value storage, settings, backup and restore, QR and address connections)
 * as a single object. Construction checks its arguments and then builds the interactor, so every
 * other method works through that interactor or its selfDao. Callbacks set here are handed
 * straight to the interactor. The one exception is onResponse, which is wrapped so that one-shot
 * listeners registered per request id run before the app's own handler. Sending messages and
 * making a backup need a registered account.
 */
package com.taldavex.kmp.models

import com.taldavex.common.Environment
import com.taldavex.common.Logger
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidCredentialException
import com.taldavex.common.exception.InvalidException
import com.taldavex.common.exception.RestoreFailedException
import com.taldavex.common.exception.SelfException
import com.taldavex.common.exception.SendFailedException
import com.taldavex.kmp.DevUtils
import com.taldavex.kmp.PreferenceManager
import com.taldavex.kmp.SelfNextInteractor
import com.taldavex.kmp.backup
import com.taldavex.kmp.interactorScope
import com.taldavex.kmp.restore
import com.taldavex.kmp.resumeOnConnectionAccepted
import com.taldavex.persistence.model.KeyValueModel
import com.taldavex.persistence.model.toKeyValue
import com.taldavex.selfsdk.kmp.crypto.Hash
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.toHexString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Constructor parameters are nullable only so that init can reject them with
 * IllegalArgumentException instead of failing on a null later.
 */
class Account(
    preference: PreferenceManager?,
    environment: Environment?,
    sandbox: Boolean,
    storagePath: String?
) {
    /**
     * environment, storagePath and selfNextInteractor are assigned in init, after the argument
     * checks pass.
     */
    private val environment: Environment
    private val storagePath: String
    internal val selfNextInteractor: SelfNextInteractor
    /**
     * Maps a request id to a listener that expects the response to that request. The onResponse
     * wrapper removes each entry on the first response with a matching id, so a listener runs at
     * most once. Registering a second listener for the same id replaces the first.
     */
    private val responseListeners = java.util.concurrent.ConcurrentHashMap<String, (Message) -> Unit>()

    /**
     * Each setter returns this for chaining. Passing null clears that callback on the interactor.
     */
    fun setOnStatus(onStatus: ((Long) -> Unit)?) = apply {
        selfNextInteractor.onStatus = onStatus
    }

    fun setOnRelayConnect(onRelayConnect: (() -> Unit)?) = apply {
        selfNextInteractor.onRelayConnect = onRelayConnect
    }

    fun setOnInfoRequest(onInfoRequest: ((String) -> Any?)?) = apply {
        selfNextInteractor.onInfoRequest = onInfoRequest
    }

    fun setOnInfoResponse(onInfoResponse: ((String, Map<String, Any>) -> Unit)?) = apply {
        selfNextInteractor.onInfoResponse = onInfoResponse
    }

    fun setOnMessage(onMessage: ((Message) -> Unit)?) = apply {
        selfNextInteractor.onMessage = onMessage
    }

    fun setOnRequest(onRequest: ((Message) -> Unit)?) = apply {
        selfNextInteractor.onRequest = onRequest
    }

    /**
     * Example: with a listener stored under "r1", a response whose id() is "r1" is removed from
     * the map and sent to that listener, then to onResponse if one is set. Passing null still
     * keeps listener dispatch working. Calling this again replaces only the app-facing handler,
     * because each wrapper reads the same map.
     */
    fun setOnResponse(onResponse: ((Message) -> Unit)?) = apply {
        selfNextInteractor.onResponse = { response ->
            responseListeners.remove(response.id())?.invoke(response)
            onResponse?.invoke(response)
        }
    }

    /** Gives [listener] the response to the request with [requestId], once, beside the app's own onResponse. */
    fun addResponseListenerForRequest(requestId: String, listener: (Message) -> Unit) {
        // A response that arrives before this call does not reach the listener; it stays in the
        // map until a later response carries the same id.
        responseListeners[requestId] = listener
    }

    /**
     * The checks run in order, so the first missing argument is the one reported. A storagePath
     * made only of whitespace counts as missing.
     */
    init {
        if (preference == null) {
            throw IllegalArgumentException("preferenceManager is required")
        }
        if (environment == null) {
            throw IllegalArgumentException("environment is required")
        }
        if (storagePath == null || storagePath.isBlank()) {
            throw IllegalArgumentException("storagePath is required")
        }
        this.environment = environment
        this.storagePath = storagePath
        // The interactor receives the environment's name rather than the Environment object.
        selfNextInteractor = SelfNextInteractor(environment.name, sandbox, storagePath, preference)
        // Installs the response wrapper at once, so listeners added by id work even if the app
        // never calls setOnResponse.
        setOnResponse(null)
    }

    fun checkAccount() {
        // Fire-and-forget: this returns before initAccount finishes, and any failure is not
        // reported to the caller.
        interactorScope.launch(Dispatchers.IO) { selfNextInteractor.initAccount() }
    }


    fun onForeground() {
        Logger.d("onForeground")
        // Starts the same background initAccount as checkAccount each time the app comes to the
        // foreground.
        interactorScope.launch(Dispatchers.IO) { selfNextInteractor.initAccount() }
    }

    fun onBackground() {
        // Only logs; nothing is paused or closed.
        Logger.d("onBackground")
    }


    @Throws(InvalidCredentialException::class, CancellationException::class)
    suspend fun register(selfieImage: ByteArray, credentials: List<Credential>): Boolean? {
        // An already registered account returns true without looking at the selfie or credentials.
        if (selfNextInteractor.registrationStatus) {
            return true
        } else {
            var credentialValid = selfNextInteractor.validateCredentials(credentials)

            // An empty credential list throws even though validation itself might pass.
            if (credentials.isNotEmpty() && credentialValid) {
                // Searches the claims of all credentials and takes the first one whose subject is
                // "sourceImageHash". It must equal the hex of the SHA3 hash of selfieImage; if no
                // such claim exists, null never matches and the call throws.
                val claim = credentials.flatMap { it.claims() }.firstOrNull { it.subject() == "sourceImageHash" }

                if (claim?.value() != Hash.sha3(selfieImage).toHexString()) {
                    throw InvalidCredentialException("The liveness credential is invalid")
                }

                // All credentials are stored. The selfie is saved under "BackupImage" with the hex
                // of the first credential's data, or "" if that data is null.
                selfNextInteractor.storeCredentials(credentials)
                val credential = credentials.firstOrNull()
                val credentialHex = credential?.data()?.toHexString() ?: ""
                selfNextInteractor.saveSelfieData(
                    "BackupImage",
                    selfieImage,
                    credentialHex
                )

                return true
            } else {
                throw InvalidCredentialException("The liveness credential is invalid")
            }
        }
    }

    @Throws(SelfException::class, InvalidAccountException::class, InvalidException::class, CancellationException::class)
    suspend fun register(
        selfieImage: ByteArray,
        forAddress: String,
        presentation: ByteArray
    ): Boolean? {

        // Unlike the other overload, this does not check registrationStatus first. Credentials
        // come from an exchange that uses the selfie, the target address and the presentation.
        val verifiableCredentials =
            selfNextInteractor.sendCredentialsExchangeFromOtherEnv(selfieImage, forAddress, presentation)

        selfNextInteractor.storeCredentials(verifiableCredentials.toList())
        val credential = verifiableCredentials.firstOrNull()
        // Saves the selfie with the hex of the first credential's encoded bytes, or "" when the
        // exchange returned none.
        selfNextInteractor.saveSelfieData(
            "BackupImage",
            selfieImage,
            credential?.encodeBytes()?.toHexString() ?: ""
        )

        return true
    }

    fun generateAddress(): String {
        return selfNextInteractor.generateAddress()
    }

    fun presentationForAddress(forAddress: String, credentials: List<Credential>): ByteArray {
        return selfNextInteractor.presentationForAddress(forAddress, credentials)
    }

    fun aliasCredential(identifierAddress: String, info: Map<String, String>): ByteArray {
        return selfNextInteractor.aliasCredential(identifierAddress, info)
    }

    @Throws(SelfException::class, SendFailedException::class, CancellationException::class)
    suspend fun verifySelfieImage(selfieImage: ByteArray, properties: Map<String, String>): List<Credential>? {
        // Each verifiable credential returned by the liveness check is converted one to one into a
        // Credential.
        val verifiedCredentials = selfNextInteractor.verifyLiveness(selfieImage, properties)

        return verifiedCredentials.map {
            Credential.fromVerifiableCredential(it)
        }
    }

    fun registered(): Boolean {
        return selfNextInteractor.registrationStatus
    }

    @Throws(
        InvalidAccountException::class,
        SendFailedException::class,
        CancellationException::class,
        SelfException::class,
        InvalidException::class
    )
    /**
     * Runs on Dispatchers.IO. onAcknowledgement always receives a null Throwable here, because
     * failures are thrown instead. It is called only for chat messages, receipts, credential
     * requests, and email, phone and passport verification or code requests.
     */
    suspend fun send(
        message: Message,
        onAcknowledgement: ((String, Throwable?) -> Unit)? = null
    ) {
        withContext(Dispatchers.IO) {
            // The registration check runs before any branch, so nothing is sent for an
            // unregistered account.
            if (!selfNextInteractor.registrationStatus) {
                throw InvalidAccountException("account is not registered")
            }

            // There is no else branch, so a Message subtype not listed here is ignored without
            // error.
            when (message) {
                is ChatMessage -> {
                    val messageId = selfNextInteractor.sendChatMessage(
                        message.toIdentifier(),
                        message.message(),
                        message.reference(),
                        message.attachments()
                    )
                    onAcknowledgement?.invoke(messageId, null)
                }
                is Receipt -> {
                    val messageId = selfNextInteractor.sendReceipt(message)
                    onAcknowledgement?.invoke(messageId, null)
                }
                is CredentialRequest -> {
                    val requestId = selfNextInteractor.sendCredentialPresentationRequest(message)
                    onAcknowledgement?.invoke(requestId, null)
                }
                is CredentialResponse -> selfNextInteractor.sendCredentialPresentationResponse(
                    message
                )
                is SigningRequest -> selfNextInteractor.sendSigningRequest(message)
                is SigningResponse -> selfNextInteractor.sendSigningResponse(message)
                is VerificationRequest -> {
                    // The first matching type wins. Example: if types() holds both
                    // "EmailCredential" and "PhoneCredential", only the email request is sent. If
                    // no listed type is present, nothing is sent.
                    when {
                        message.types()
                            .contains("EmailCredential") -> {
                            val requestId = selfNextInteractor.sendEmailVerificationRequest(message)
                            onAcknowledgement?.invoke(requestId, null)
                        }
                        message.types()
                            .contains("PhoneCredential") -> {
                            val requestId = selfNextInteractor.sendPhoneVerificationRequest(message)
                            onAcknowledgement?.invoke(requestId, null)
                        }
                        message.types().contains("PhoneConfirmCredential") -> {
                            // nothing is sent for a phone confirmation
                        }
                        message.types()
                            .contains("PassportCredential") -> {
                            val requestId = selfNextInteractor.sendPassportVerificationRequest(
                                message
                            )
                            onAcknowledgement?.invoke(requestId, null)
                        }
                        message.types().contains("DocumentCredential") -> selfNextInteractor.sendDocumentVerificationRequest(
                            message
                        )
                    }
                }
                is VerificationResponse -> {
                    // Only a response that carries "AgreementCredential" is sent; any other
                    // verification response is dropped.
                    if (message.types().contains("AgreementCredential")) {
                        selfNextInteractor.sendAgreementCredentialVerificationResponse(message)
                    }
                }
                is SecurityCodeRequest -> {
                    // type() must match one of these strings exactly; any other value sends
                    // nothing.
                    when (message.type()) {
                        "EmailCredential" -> {
                            val requestId = selfNextInteractor.sendEmailVerificationCodeRequest(message)
                            onAcknowledgement?.invoke(requestId, null)
                        }
                        "PhoneCredential" -> {
                            val requestId = selfNextInteractor.sendPhoneVerificationCodeRequest(message)
                            onAcknowledgement?.invoke(requestId, null)
                        }
                    }
                }
            }
        }
    }

    fun credentials(): List<Credential> {
        return selfNextInteractor.getAllCredentials()
    }

    fun credentialsByType(): List<CredentialsByType> {
        return selfNextInteractor.getCredentialsByType()
    }

    fun lookUpCredentials(claims: List<Claim>): List<Credential> {
        return selfNextInteractor.getCredentialsByClaims(claims)
    }

    @Throws(InvalidAccountException::class)
    fun credential(subject: String, value: String): Credential? {
        return selfNextInteractor.createCredential(subject, value)
    }

    @Throws(InvalidAccountException::class, CancellationException::class)
    suspend fun backup(rootDir: String): String? {
        // An unregistered account gets an empty string, not null or an exception.
        if (!selfNextInteractor.registrationStatus) {
            return ""
        }
        // Called on selfNextInteractor, this resolves to the imported extension backup, not to this
        // member.
        return selfNextInteractor.backup(rootDir)
    }

    @Throws(
        InvalidAccountException::class,
        CancellationException::class,
        RestoreFailedException::class,
        Exception::class
    )
    suspend fun restore(backupDir: String, selfieImage: ByteArray) {
        // Restore runs on Dispatchers.IO and does not check registration first.
        withContext(Dispatchers.IO) {
            // Called on selfNextInteractor, this resolves to the imported extension restore, not to
            // this member.
            selfNextInteractor.restore(backupDir, selfieImage)
        }
    }

    /**
     * Writes without any credential check, unlike get. Key, value, mime type and the sensitive
     * flag are copied into a new model.
     */
    fun store(keyValue: KeyValue) {
        val keyValueModel = KeyValueModel()
        keyValueModel.key = keyValue.key()
        keyValueModel.value = keyValue.value()
        keyValueModel.mimeType = keyValue.mime()
        keyValueModel.sensitive = keyValue.isSensitive

        selfNextInteractor.selfDao.saveKeyValueModel(keyValueModel)
    }

    operator fun get(key: String, credentials: List<Credential>): KeyValue? {
        // retrieving values requires a liveness check
        val validateResult = credentials.isNotEmpty() && selfNextInteractor.validateCredentials(credentials)

        // Reading needs a non-empty list that passes validation, unless test mode is on. An empty
        // list skips validateCredentials because of short-circuit evaluation.
        if (!DevUtils.isTestMode() && !validateResult) {
            throw InvalidCredentialException("Valid liveness credentials are required")
        }

        val keyValueModel = selfNextInteractor.selfDao.getKeyValueModel(key)

        // A key with no stored model returns null.
        return if (keyValueModel != null) toKeyValue(keyValueModel) else  null
    }

    /**
     * Removes the key-value pair specified by given key.
     *
     * @param key the key to remove
     * @return the result reported by the store
     */
    fun remove(key: String): Boolean {
        return selfNextInteractor.selfDao.removeKeyValueModel(key)
    }

    suspend fun close() {
        selfNextInteractor.closeAccount()
    }

    /**
     * Read from selfDao on every access, not cached.
     */
    val settings: Map<String, String>
        get() = selfNextInteractor.selfDao.settings

    fun getSetting(key: String): String? {
        return selfNextInteractor.selfDao.getSetting(key)
    }

    fun saveSetting(key: String, value: String) {
        selfNextInteractor.selfDao.saveSetting(key, value)
    }

    fun removeSetting(key: String): Boolean {
        return selfNextInteractor.selfDao.removeSetting(key)
    }

    @Throws(InvalidAccountException::class, CancellationException::class)
    suspend fun qrCode(): ByteArray? {
        // Returns whatever bytes generateQRCodeSVG produces for this account.
        return selfNextInteractor.generateQRCodeSVG()
    }

    @Throws(InvalidAccountException::class, CancellationException::class)
    suspend fun connectWith(qrCode: ByteArray) {
        selfNextInteractor.handleConnectionFromQR(qrCode)
    }

    suspend fun openInbox(): String? {
        return selfNextInteractor.openInbox()
    }

    /**
     * The handler that accepts the connection resumes the waiting coroutine with the accepted
     * address. handleConnection is launched as a child of the timeout block, so the block returns
     * only after that child job has also finished. If time runs out, the child is cancelled.
     */
    suspend fun connectWith(
        address: String,
        info: Map<String, Any>
    ): String? {

        // The wait is 20000 ms, which is 20 seconds; if it times out, withTimeoutOrNull yields
        // null.
        val addressResult = withTimeoutOrNull(20000L) {
            suspendCancellableCoroutine<String?> { c ->
                selfNextInteractor.onConnectionAccepted = {
                    c.resumeOnConnectionAccepted(
                        it
                    )
                }
                launch {
                    selfNextInteractor.handleConnection(address, info)
                }
            }
        }

        // A timeout and a null accepted address both come back as "", so callers cannot tell them
        // apart.
        return addressResult ?: ""
    }

    fun decryptNotification(forAddress: String, payload: String): Notification? {
        return selfNextInteractor.decryptNotification(forAddress, payload)
    }

    companion object {
        @Throws(InvalidAccountException::class, CancellationException::class)
        suspend fun qrCode(data: ByteArray): DiscoveryData? {
            return SelfNextInteractor.parseQRCode(data)
        }
    }
}
