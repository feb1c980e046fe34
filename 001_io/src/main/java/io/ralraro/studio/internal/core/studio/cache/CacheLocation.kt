/*
 * Turns a base directory and a name into a canonical cache directory; local ignores the name,
 * while hosted adds a hashed subfolder.
 */
package io.ralraro.studio.internal.core.studio.cache

import java.io.File
import java.security.MessageDigest

enum class CacheLocation {
    local {
        override fun resolve(file: File, name: String): File = file.canonicalFile
    },
    hosted {
        override fun resolve(file: File, name: String): File {
            // The folder name is the 32 lowercase hex digits of the name's MD5 digest, written in
            // reverse order.
            val hash =
                MessageDigest.getInstance("MD5").digest(name.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                    .reversed()
                    .lowercase()

            return file.resolve(hash).canonicalFile
        }
    },
    ;

    abstract fun resolve(file: File, name: String): File
}
