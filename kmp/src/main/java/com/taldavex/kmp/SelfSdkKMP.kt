package com.taldavex.kmp

import com.codahale.shamir.Scheme
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The hooks the platform may set, and the platform work the backup needs.
 */
object SelfSdkKMP {
    /** Returns the device's push token, or "" when it has none. */
    var onPushToken: () -> String = { "" }

    /** Returns the platform's attestation tokens ("idToken" on Android) for the request hash. */
    var onAttestationInfo: (ByteArray) -> Map<String, String> = { emptyMap() }

    /** When set, it takes precedence over the interactor's application address. */
    var applicationAddress: String = ""

    var isRunTest: (() -> Boolean)? = null

    /** Archives the files under dir into dir.zip and returns the archive's path. */
    fun zip(dir: String): String {
        val root = Path.of(dir)
        val archive = Path.of("${dir.removeSuffix("/")}.zip")
        ZipOutputStream(Files.newOutputStream(archive)).use { zip ->
            Files.walk(root).use { paths ->
                paths.filter { Files.isRegularFile(it) }.forEach {
                    zip.putNextEntry(ZipEntry(root.relativize(it).joinToString("/")))
                    Files.copy(it, zip)
                    zip.closeEntry()
                }
            }
        }
        return archive.toString()
    }

    /** Extracts the archive into a folder beside it named as the file without its extension, and returns that folder. */
    fun unzip(file: String): String {
        val source = Path.of(file)
        val dir = source.resolveSibling(source.fileName.toString().substringBeforeLast('.'))
        Files.createDirectories(dir)
        ZipInputStream(Files.newInputStream(source)).use { zip ->
            generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach {
                val target = dir.resolve(it.name)
                Files.createDirectories(target.parent)
                Files.copy(zip, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            }
        }
        return dir.toString()
    }

    /** Splits the key into 3 Shamir shares, all 3 needed; each share is its index byte followed by the share bytes. */
    fun onDivideBackupKeys(key: ByteArray): List<ByteArray> =
        Scheme(SecureRandom(), 3, 3).split(key).map { (index, share) -> byteArrayOf(index.toByte()) + share }

    fun onCombineBackupKeys(key1: ByteArray, key2: ByteArray, key3: ByteArray): ByteArray =
        Scheme(SecureRandom(), 3, 3).join(listOf(key1, key2, key3).associate { it[0].toInt() to it.copyOfRange(1, it.size) })
}
