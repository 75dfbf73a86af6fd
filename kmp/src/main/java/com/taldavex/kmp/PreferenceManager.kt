/*
 * Persists small SDK settings in a properties file under the root directory. The file is loaded
 * once at construction, and each write updates memory and then rewrites the whole file.
 * Registration flags and tokens are keyed by a path suffix.
 */
package com.taldavex.kmp

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * The SDK's small preferences, kept in a properties file under rootDirectory.
 */
class PreferenceManager(private val rootDirectory: String, val packageName: String = "com.taldavex.kmp") {
    private val file: Path = Path.of(rootDirectory, "preferences.properties")
    private val properties = Properties()

    init {
        if (Files.exists(file)) Files.newInputStream(file).use { properties.load(it) }
    }

    /**
     * Locks the instance so that one write's update and file rewrite finish before another starts.
     */
    private fun set(key: String, value: String) = synchronized(this) {
        properties.setProperty(key, value)
        Files.createDirectories(file.parent)
        Files.newOutputStream(file).use { properties.store(it, null) }
    }

    fun getRootFileDirectory(): String = rootDirectory

    /**
     * For example, path /data/a reads key registered./data/a. Anything but the text "true",
     * including absence, reads as false.
     */
    fun getRegistrationStatus(path: String): Boolean = properties.getProperty("registered.$path") == "true"

    fun setRegistrationStatus(path: String, value: Boolean) = set("registered.$path", value.toString())

    fun saveRegistrationStatus(path: String) = setRegistrationStatus(path, true)

    fun setToken(path: String, token: String) = set("token.$path", token)

    /**
     * The key is stored as hex text and decoded back, and the result is null when none was ever
     * saved.
     */
    fun getRealmKey(): ByteArray? = properties.getProperty("realmKey")?.hexToByteArray()

    fun saveRealmKey(key: ByteArray) = set("realmKey", key.toHexString())
}
