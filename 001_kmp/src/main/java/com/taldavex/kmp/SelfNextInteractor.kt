package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.Platform
import com.taldavex.kmp.models.Message
import com.taldavex.persistence.SelfDao
import com.taldavex.persistence.model.SelfAccountModel
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import kotlin.random.Random
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class SelfNextInteractor(
    environment: String,
    sandbox: Boolean,
    storagePath: String,
    preferenceManager: PreferenceManager,
) {
    val preferenceManager: PreferenceManager
    var selfDao: SelfDao

    var onStatus: ((Long) -> Unit)? = null
    var onRelayConnect: (() -> Unit)? = null
    var onMessage: ((Message) -> Unit)? = null
    var onRequest: ((Message) -> Unit)? = null
    var onResponse: ((Message) -> Unit)? = null
    var onInfoRequest: ((String) -> Any)? = null
    var onInfoResponse: ((String, Map<String, Any>) -> Unit)? = null
    var onConnectionAccepted: ((String) -> Unit)? = null
    var onVerificationResponse: ((Array<VerifiableCredential>) -> Unit)? = null
    private var cachedInfos: MutableMap<String, Map<String, Any>> = mutableMapOf()

    val storagePath: String
    val environment: String
    val sandbox: Boolean

    private val configureAccountRetry: AtomicInt = atomic(0)

    var account: Account? = null

    var selfNextDbPath: String = ""

    var rpcAddress: String
    var objectAddress: String
    var messageAddress: String
    var applicationAddress: String
    var providerAddress: String

    private var isRunSetup: Boolean = false
    private var _registrationStatus: Boolean = false

    init {
        this.selfNextDbPath = ""
        this.environment = environment
        this.sandbox = sandbox
        this.storagePath = storagePath
        this.preferenceManager = preferenceManager

        //setup endpoints depending on the environment
        ServerAddress.update(this.environment)

        this.logDebug("debug endpoints\nProd ${ServerAddress.SELF_RPC_ADDRESS} - ${ServerAddress.SELF_OBJECT_ADDRESS} - ${ServerAddress.SELF_MESSAGE_ADDRESS}\napp:${ServerAddress.SELF_APPLICATION_ADDRESS} - provider:${ServerAddress.SELF_PROVIDER_ADDRESS}\nSandbox ${ServerAddress.SELF_SANDBOX_RPC_ADDRESS} - ${ServerAddress.SELF_SANDBOX_OBJECT_ADDRESS} - ${ServerAddress.SELF_SANDBOX_MESSAGE_ADDRESS}\napp:${ServerAddress.SELF_SANDBOX_APPLICATION_ADDRESS} - provider:${ServerAddress.SELF_SANDBOX_PROVIDER_ADDRESS}")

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

        val filePath = if (Platform.existFileOrDirectory(storagePath)) {
            "${storagePath.removeSuffix("/")}/selfsdk/$env/pds"
        } else {
            "${preferenceManager.getRootFileDirectory()}/selfsdk/$env/pds/${storagePath.removeSuffix("/").removePrefix("/")}"
        }

        try {
            //init realm
            val realmKey = getKeyForRealm()
            this.selfDao = SelfDao(realmKey, filePath)

            this.setupAfterInitialize(this.environment)
        } catch (ex: IllegalStateException) {
            Logger.e("init realm error", ex)
            SelfDao.cleanRealmFile()
            //init realm
            val realmKey = getKeyForRealm()
            this.selfDao = SelfDao(realmKey, filePath)

            this.setupAfterInitialize(this.environment)
        }

        interactorScope.launch(Dispatchers.IO) {
            initAccount()
        }
    }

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

    private fun setupAfterConnected() {
        if (isRunSetup) return
        isRunSetup = true

        val trimmedPath = storagePath.removeSuffix("/")
        if (!sandbox && !preferenceManager.getRegistrationStatus(trimmedPath)) {
            account!!.register(null) { status, token ->
                if (status.code() != 0) {
                    Logger.e("SelfNext register account error, ${status.description()}")
                    isRunSetup = false

                    if (onStatus != null) {
                        interactorScope.launch(Dispatchers.Main) {
                            onStatus!!.invoke(0)
                        }
                    }
                    return@register
                }

                token?.let {
                    preferenceManager.setToken(trimmedPath, it.value())
                }

                preferenceManager.setRegistrationStatus(trimmedPath, true)

                setupAfterConnected()
            }
        }

        interactorScope.launch(Dispatchers.IO) {
            delay(1000)
            setupSystemConnections()
        }
    }

    private fun getKeyForRealm(): ByteArray {
        //get sdk realm key first
        var key = preferenceManager.getRealmKey()
        if (key == null) {
            key = Random.nextBytes(64)
            preferenceManager.saveRealmKey(key)
            this.logDebug("SdkRealmKey generate new")
        }
        return key
    }

    private fun getSdkStorageKey(): ByteArray {
        val selfAccount = selfDao.getSelfAccount() ?: SelfAccountModel()

        if (selfAccount.sdkStorageKey.isEmpty()) {
            val key = Random.nextBytes(20)
            selfAccount.sdkStorageKey = key.toHexString()
            selfDao.saveOrUpdateSelfAccount(selfAccount)
            logDebug("SdkStorageKey generate new")
        }
        return selfAccount.sdkStorageKey.hexToByteArray()
    }

    data class SentMessage(val recipient: String, val message: kotlinx.serialization.json.JsonObject)

    companion object {
        internal val sentMessages = mutableMapOf<String, SentMessage?>()
        private val jsonSerializer = Json {
            this.configureJson()
        }
    }
}
