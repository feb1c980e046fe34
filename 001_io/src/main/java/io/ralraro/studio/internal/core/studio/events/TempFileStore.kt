/*
 * Stores named JSON entries in a temporary directory created per instance, with one subdirectory
 * per dirName. Each entry's file is named by the SHA-256 hex of its name. Each subdirectory also
 * keeps a __keys__.json index of the plain names, which listEntries returns because hashed file
 * names cannot be turned back into names. saveEntry appends to a JSON array in the file,
 * writeEntry replaces the file's content, and close deletes everything.
 */
package io.ralraro.studio.internal.core.studio.events

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TempFileStore : AutoCloseable {
    private val tempDir: Path = Files.createTempDirectory("studio_")
    private val keysFileName = "__keys__.json"

    /**
     * The index is a JSON array of objects with one key field, e.g. [{"key":"a"},{"key":"b"}].
     */
    @Serializable
    @SerialName("io.ralraro.studio.internal.core.studio.services.FileStoreService.KeyIndexEntry")
    private data class KeyIndexEntry(val key: String)

    /**
     * Deleting the subdirectory also deletes its index, so no separate index update is needed.
     */
    fun deleteKeyDir(name: String) {
        tempDir.resolve(name).toFile().deleteRecursively()
    }

    fun deleteEntry(dirName: String, name: String) {
        val file = findEntryFile(dirName, name) ?: return
        file.deleteRecursively()
        removeFromIndex(dirName, name)
    }

    fun <T> saveEntry(dirName: String, name: String, value: T, serialize: (T) -> String) {
        val dir = tempDir.resolve(dirName).toFile().apply { mkdirs() }
        val file = File(dir, fileNameFor(name))
        val serialized = serialize(value)
        // serialize has already run, so a throwing serializer changes neither the index nor the
        // file.
        addToIndex(dirName, name)
        if (!file.exists()) {
            file.writeText("[\n$serialized\n]")
            return
        }
        RandomAccessFile(file, "rw").use { raf ->
            val length = raf.length()
            // A file under 2 bytes cannot end in the "\n]" that the seek below overwrites, so it
            // is restarted as a one-element array.
            if (length < 2) {
                raf.setLength(0)
                raf.write("[\n$serialized\n]".toByteArray())
                return
            }
            // Overwrite the closing "\n]" so the new element is appended to the JSON array
            raf.seek(length - 2)
            // E.g. "[\nA\n]" is 5 bytes; seeking to 3 and writing ",\nB\n]" yields "[\nA,\nB\n]".
            raf.write(",\n$serialized\n]".toByteArray())
        }
    }

    fun <T> writeEntry(dirName: String, name: String, value: T, serialize: (T) -> String) {
        val dir = tempDir.resolve(dirName).toFile().apply { mkdirs() }
        val file = File(dir, fileNameFor(name))
        val serialized = serialize(value)
        addToIndex(dirName, name)
        // Replaces the whole content with the bare serialized value, without the array wrapper
        // that saveEntry uses.
        file.writeText(serialized)
    }

    fun <T> readEntry(dirName: String, name: String, read: (File) -> T): T? {
        val file = findEntryFile(dirName, name) ?: return null
        return read(file)
    }

    fun hasEntry(dirName: String, name: String): Boolean = findEntryFile(dirName, name) != null

    fun listEntries(dirName: String): List<String> {
        val dir = tempDir.resolve(dirName).toFile()
        if (!dir.exists()) return emptyList()
        return readIndex(dir)
    }

    private fun findEntryFile(dirName: String, name: String): File? {
        val dir = tempDir.resolve(dirName).toFile()
        if (!dir.exists()) return null
        val file = dir.resolve(fileNameFor(name))
        return file.takeIf { it.exists() }
    }

    private fun fileNameFor(name: String): String {
        // Any name maps to 32 digest bytes, written as 64 hex characters plus ".json".
        val digest = MessageDigest.getInstance("SHA-256").digest(name.toByteArray())
        return digest.joinToString("") { "%02x".format(it) } + ".json"
    }

    private fun addToIndex(dirName: String, name: String) {
        val dir = tempDir.resolve(dirName).toFile().apply { mkdirs() }
        val keys = readIndex(dir).toMutableSet()
        // The set keeps first-insertion order, so a new name goes last, and a repeated name leaves
        // the index file unwritten.
        if (keys.add(name)) writeIndex(dir, keys.toList())
    }

    private fun removeFromIndex(dirName: String, name: String) {
        val dir = tempDir.resolve(dirName).toFile()
        if (!dir.exists()) return
        val keys = readIndex(dir).toMutableSet()
        if (keys.remove(name)) writeIndex(dir, keys.toList())
    }

    private fun readIndex(dir: File): List<String> {
        val file = File(dir, keysFileName)
        if (!file.exists()) return emptyList()
        // A missing or unparsable index yields an empty list, so the next addToIndex rewrites it
        // holding only the new name.
        return runCatching { Json.decodeFromString<List<KeyIndexEntry>>(file.readText()) }.getOrDefault(emptyList()).map { it.key }
    }

    private fun writeIndex(dir: File, keys: List<String>) {
        val file = File(dir, keysFileName)
        file.writeText(Json.encodeToString(keys.map { KeyIndexEntry(it) }))
    }

    override fun close() {
        tempDir.toFile().deleteRecursively()
    }
}
