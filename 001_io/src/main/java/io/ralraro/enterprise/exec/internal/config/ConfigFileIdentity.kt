/*
 * Computes a file's SHA-256 as lowercase hex, two digits per byte, and compares it
 * case-sensitively with an expected string; any read failure counts as a mismatch.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File
import java.security.MessageDigest

object ConfigFileIdentity {
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    fun matches(file: File, expected: String): Boolean {
        return try {
            sha256(file) == expected
        } catch (_: Throwable) {
            false
        }
    }
}
