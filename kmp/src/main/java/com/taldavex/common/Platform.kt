/*
 * Wraps java.nio.file calls behind string paths for the SDK's file handling. It reports a fixed
 * platform name, so code that compares it with "android" always takes that branch.
 */
package com.taldavex.common

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object Platform {
    fun platformName(): String = "android"

    fun existFileOrDirectory(path: String): Boolean = Files.exists(Path.of(path))

    fun createDirectory(path: String) {
        Files.createDirectories(Path.of(path))
    }

    fun deleteFileOrDirectory(path: String) {
        val root = Path.of(path)
        // A missing path is a no-op rather than an error.
        if (!Files.exists(root)) return
        // Reverse order puts each child before its parent, so every directory is already empty
        // when deleted. For example, a/b/c goes before a/b.
        Files.walk(root).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    fun copyFile(from: String, to: String) {
        Files.copy(Path.of(from), Path.of(to), StandardCopyOption.REPLACE_EXISTING)
    }

    fun readFileBinary(path: String): ByteArray = Files.readAllBytes(Path.of(path))

    fun readFileText(path: String): String = Files.readString(Path.of(path))

    fun writeFileText(path: String, text: String) {
        Files.writeString(Path.of(path), text)
    }

    fun writeFileBinary(path: String, data: ByteArray) {
        Files.write(Path.of(path), data)
    }

    fun fileSize(path: String): Long = Files.size(Path.of(path))

    /**
     * Returns only the direct entries' file names, not full paths, and use closes the stream.
     */
    fun getFilesInDirectory(path: String): List<String> =
        Files.list(Path.of(path)).use { paths -> paths.map { it.fileName.toString() }.toList() }
}
