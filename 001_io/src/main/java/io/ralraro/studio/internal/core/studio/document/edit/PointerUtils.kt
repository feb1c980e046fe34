/*
 * Turns JSON Pointer strings into Jackson pointers, reporting malformed input as an INVALID_SOURCE
 * failure instead of throwing. It also hashes text to a lowercase SHA-256 hex string, and the
 * object exposes the same parser under three names.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import io.ralraro.studio.internal.core.studio.document.edit.EditResult as Result
import com.fasterxml.jackson.core.JsonPointer
import java.security.MessageDigest

fun parsePointer(value: String): Result<JsonPointer> {
    return try {
        Result.Success(JsonPointer.compile(value))
    } catch (error: IllegalArgumentException) {
        Result.failure(ErrorCode.INVALID_SOURCE, "Invalid JSON Pointer: $value.")
    }
}

fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    // Each byte becomes two hex digits, negative bytes included, so a digest always yields 64
    // characters.
    return digest.joinToString(separator = "") { "%02x".format(it) }
}

/**
 * The pointer parsing above under the names callers use.
 */
object PointerUtils {
    fun parsePointer(value: String): Result<JsonPointer> = io.ralraro.studio.internal.core.studio.document.edit.parsePointer(value)

    fun parse(value: String): Result<JsonPointer> = parsePointer(value)

    fun toJsonPointer(value: String): Result<JsonPointer> = parsePointer(value)
}
