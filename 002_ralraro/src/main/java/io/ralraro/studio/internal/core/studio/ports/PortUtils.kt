/*
 * Finds a free TCP port, either one the OS picks or one inside a "start-end" range, by checking
 * whether a ServerSocket can bind to it. A range search makes one random probe, then scans upward
 * from the start. Path helpers check containment, name example folders and build relative paths.
 * PortUtils forwards to the top-level functions.
 */
package io.ralraro.studio.internal.core.studio.ports

import io.ralraro.core.log.logger
import java.io.File
import java.net.ServerSocket

fun findFreePort(rangeSpec: String? = null): Int {
    if (rangeSpec != null) {
        // "8000-8100" splits into two bounds; "8000" or "-1-5" fail the size check and are
        // rejected.
        val bounds = rangeSpec.split("-")
        if (bounds.size == 2) {
            val startPort = bounds[0].toIntOrNull()
                ?: throw IllegalArgumentException("Invalid start port in range: $rangeSpec")
            val endPort =
                bounds[1].toIntOrNull() ?: throw IllegalArgumentException(
                    "Invalid end port in range: $rangeSpec",
                )

            return findRandomFreePort(startPort, endPort)
                ?: findFirstFreePort(startPort, endPort)
                ?: throw RuntimeException("Could not find a free port")
        } else {
            throw IllegalArgumentException(
                "Invalid port range format: $rangeSpec. Expected format is 'start-end'.",
            )
        }
    } else {
        // Port 0 makes the OS choose; the socket is closed before returning, so the port could be
        // taken again.
        return ServerSocket(0).use { it.localPort }.takeIf { it > 0 }
            ?: throw RuntimeException("Could not find a free port")
    }
}

private fun findFirstFreePort(start: Int, end: Int): Int? =
    (start..end)
        .firstNotNullOfOrNull { port -> port.takeIf { isPortFree(it) } }

// Only the first mapped attempt is taken; a null result falls back to the sequential scan.
private fun findRandomFreePort(start: Int, end: Int): Int? = (0..10).asSequence().map { pickRandomFreePort(start, end, it) }.first()

private fun pickRandomFreePort(start: Int, end: Int, attempt: Int): Int? = (start..end).random().takeIf { isPortFree(it) }

fun isWithinDirectory(directory: File, file: File): Boolean {
    // A regular file only "contains" itself.
    if (directory.isFile) return directory == file
    return try {
        // Path.startsWith matches whole path elements, so "/a/bc" is not inside "/a/b", and
        // normalize stops ".." from leaving the directory.
        file.toPath().toAbsolutePath().normalize().startsWith(directory.toPath().toAbsolutePath().normalize())
    } catch (t: Throwable) {
        logger.debug(t)
        false
    }
}

fun getExamplesDirectory(file: File): File {
    val resolvedFile = file.canonicalFile
    // "/x/api.yaml" gives "/x/api_examples".
    return resolvedFile.resolveSibling("${file.nameWithoutExtension}_examples")
}

fun String.maskTemplateVariables(): String = this.replace(Regex("\\{.*?}"), "*")

fun isPortFree(port: Int): Boolean =
    try {
        // Any bind failure counts as in use.
        ServerSocket(port).use { true }
    } catch (e: Exception) {
        false
    }

fun getServerHost(defaultHost: String): String = System.getProperty("server.host") ?: defaultHost

fun File.getRelativePath(base: File): String =
    try {
        this.canonicalFile.relativeTo(base.canonicalFile).invariantSeparatorsPath
    } catch (t: Throwable) {
        // Falls back to the absolute canonical path when the relative path cannot be computed.
        this.canonicalFile.invariantSeparatorsPath
    }

object PortUtils {
    fun findFreePort(rangeSpec: String? = null): Int = io.ralraro.studio.internal.core.studio.ports.findFreePort(rangeSpec)

    fun isPortFree(port: Int): Boolean = io.ralraro.studio.internal.core.studio.ports.isPortFree(port)
}
