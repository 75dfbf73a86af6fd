/*
 * Persists the SDK's account, connections, signing requests, key-values and settings in an
 * in-memory Store that mirrors one encrypted file. The constructor decrypts and loads the file
 * when it exists and otherwise starts empty. After that, every getter goes through read and every
 * mutator goes through write, and both lock on this instance. write applies the change, then
 * re-encrypts and rewrites the whole store under a fresh IV. The companion remembers the most
 * recently opened path so that cleanRealmFile can delete it.
 */
package com.taldavex.persistence

import com.taldavex.persistence.model.ConnectionModel
import com.taldavex.persistence.model.KeyValueModel
import com.taldavex.persistence.model.SelfAccountModel
import com.taldavex.persistence.model.SettingModel
import com.taldavex.persistence.model.SigningRequestModel
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Keeps the SDK's own records in one file under filePath, AES-GCM encrypted with a key derived
 * (SHA-256) from the realm key; the whole store is written again on every change.
 */
class SelfDao(realmKey: ByteArray, filePath: String) {
    /**
     * The Store is turned into JSON before encryption. Every field has a default, and the shared
     * json ignores unknown keys, so stored JSON with missing or extra fields still decodes.
     */
    @Serializable
    private class Store(
        var selfAccount: SelfAccountModel? = null,
        val connections: MutableMap<String, ConnectionModel> = mutableMapOf(),
        val signingRequests: MutableMap<String, SigningRequestModel> = mutableMapOf(),
        val keyValues: MutableMap<String, KeyValueModel> = mutableMapOf(),
        val settings: MutableMap<String, String> = mutableMapOf(),
    )

    /**
     * Hashing always gives a 32-byte key, whatever the realm key's length, so AES-256 is used; a
     * 64-byte realm key, for example, still yields a 32-byte key.
     */
    private val aesKey = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(realmKey), "AES")
    private val file: Path = Path.of(filePath, STORE_FILE)
    private val store: Store

    init {
        // Set before the read below so that cleanRealmFile can still find this path when opening
        // throws.
        lastFile = file
        store = if (Files.exists(file)) {
            try {
                val bytes = Files.readAllBytes(file)
                val cipher = Cipher.getInstance(CIPHER)
                // The file layout is a 12-byte IV followed by the GCM ciphertext with its 128-bit
                // tag. The IV is taken from the first IV_SIZE bytes and only the rest is
                // decrypted. A wrong key, a truncated file or bad JSON all end in the
                // IllegalStateException below.
                cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, bytes, 0, IV_SIZE))
                json.decodeFromString(Store.serializer(), cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE).decodeToString())
            } catch (e: Exception) {
                throw IllegalStateException("can't open store $file", e)
            }
        } else {
            Store()
        }
    }

    /**
     * Runs the change on the live store, then serializes all of it, encrypts it under a new random
     * 12-byte IV and overwrites the file. A new IV is needed because GCM must not reuse an IV with
     * the same key. The change's own result is returned, such as whether a remove found its key.
     */
    private fun <T> write(change: Store.() -> T): T = synchronized(this) {
        val result = store.change()
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        // The storage folder may not exist yet on the first save.
        Files.createDirectories(file.parent)
        Files.write(file, iv + cipher.doFinal(json.encodeToString(Store.serializer(), store).encodeToByteArray()))
        result
    }

    /**
     * The value is produced under the lock. The list getters copy map values into new lists, so
     * callers never iterate the live maps.
     */
    private fun <T> read(get: Store.() -> T): T = synchronized(this) { store.get() }

    fun getSelfAccount(): SelfAccountModel? = read { selfAccount }

    fun saveOrUpdateSelfAccount(model: SelfAccountModel) = write { selfAccount = model }

    fun getConnection(id: String): ConnectionModel? = read { connections[id] }

    fun getConnections(): List<ConnectionModel> = read { connections.values.toList() }

    fun saveConnection(model: ConnectionModel) = write { connections[model.id] = model }

    fun getSigningRequest(id: String): SigningRequestModel? = read { signingRequests[id] }

    fun getSigningRequests(): List<SigningRequestModel> = read { signingRequests.values.toList() }

    fun saveSigningRequest(model: SigningRequestModel) = write { signingRequests[model.id] = model }

    fun getKeyValueModels(): List<KeyValueModel> = read { keyValues.values.toList() }

    fun getKeyValueModel(key: String): KeyValueModel? = read { keyValues[key] }

    fun saveKeyValueModel(model: KeyValueModel) = write { keyValues[model.key] = model }

    /**
     * The file is rewritten even when the key was absent. The result is true only if a value was
     * actually removed.
     */
    fun removeKeyValueModel(key: String): Boolean = write { keyValues.remove(key) != null }

    /**
     * Inside read, settings resolves to the Store's map, because the lambda's Store receiver is
     * nearer than this property; toMap hands out a snapshot.
     */
    val settings: Map<String, String>
        get() = read { settings.toMap() }

    fun getAllSettings(): List<SettingModel> =
        read { settings.map { (k, v) -> SettingModel().also { it.key = k; it.value = v } } }

    fun getSetting(key: String): String? = read { settings[key] }

    fun saveSetting(model: SettingModel) = saveSetting(model.key, model.value)

    fun saveSetting(key: String, value: String) = write { settings[key] = value }

    fun removeSetting(key: String): Boolean = write { settings.remove(key) != null }

    /**
     * Leaves an encrypted empty store on disk instead of deleting the file.
     */
    fun deleteAllData() = write {
        selfAccount = null
        connections.clear()
        signingRequests.clear()
        keyValues.clear()
        settings.clear()
    }

    companion object {
        private const val STORE_FILE = "sdk.store"
        private const val CIPHER = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Shared by all instances and set by each constructor, so it names whichever store was
         * opened last.
         */
        @Volatile
        private var lastFile: Path? = null

        /** Deletes the store file of the last path opened (one the key could not open). */
        fun cleanRealmFile() {
            lastFile?.let { Files.deleteIfExists(it) }
        }
    }
}
