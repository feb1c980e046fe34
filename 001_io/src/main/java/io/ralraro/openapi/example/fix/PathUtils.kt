/*
 * Computes a file's path relative to another, falling back to its canonical path on any error.
 */
package io.ralraro.openapi.example.fix

import java.io.File

private const val MAX_SIZE: Int = 1000

fun File.relativePath(other: File): String = try {
    canonicalFile.relativeTo(other.canonicalFile).path
} catch (e: Throwable) {
    canonicalPath
}
