/*
 * Helpers for loading the config, choosing free TCP ports, comparing and relativizing file paths,
 * and locating example and dictionary files beside a spec. Port selection either asks the OS for
 * an ephemeral port or parses a "start-end" range, tries a random pick, then scans in order; every
 * check goes through isPortFree. Path helpers canonicalize where possible and fall back to
 * absolute or raw paths when that throws.
 */
package io.ralraro.studio.internal.core.studio.util

import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigOrDefault
import io.ralraro.core.log.logger
import java.io.File
import java.net.ServerSocket
import java.nio.file.Path

private val configFileNames: Set<String> = setOf("ralraro.yaml", "ralraro.yml", "ralraro.json")

fun getConfigFileNames(): Set<String> = configFileNames

/**
 * Any failure while loading is logged at debug level and replaced by a default RalraroConfig.
 */
fun loadConfigOrDefault(configPath: String? = null): RalraroConfig =
    runCatching { loadRalraroConfigOrDefault(configPath) }
        .getOrElse { logger.debug(it, "Failed to load ralraroConfig from '$configPath'"); RalraroConfig() }

fun findFreePort(portRange: String? = null): Int = if (portRange == null) {
    ServerSocket(0).use { it.localPort }.takeIf { it > 0 } ?: throw RuntimeException("Could not find a free port")
} else {
    // For example, "8000-8100" gives two parts, while "8000" or "-1-5" fails the size check.
    val parts = portRange.split("-")

    require(parts.size == 2) { "Invalid port range format: $portRange. Expected format is 'start-end'." }

    val start = parts[0].toIntOrNull() ?: throw IllegalArgumentException("Invalid start port in range: $portRange")
    val end = parts[1].toIntOrNull() ?: throw IllegalArgumentException("Invalid end port in range: $portRange")

    findRandomFreePort(start, end) ?: findFirstAvailablePort(start, end) ?: throw RuntimeException("Could not find a free port")
}

private fun findFirstAvailablePort(start: Int, end: Int): Int? {
    if (start > end) return null
    // For 8000-8002, ports 8000, 8001 and 8002 are tried in that order, and the first that binds
    // wins.
    for (port in start..end) if (isPortFree(port)) return port
    return null
}

// Only the result of the first random pick is returned; null when that port is taken.
private fun findRandomFreePort(start: Int, end: Int): Int? = (0..10).asSequence()
    .map {
        val port = (start..end).random()
        if (isPortFree(port)) port else null
    }
    .first()

fun isSameOrWithin(base: File, candidate: File): Boolean {
    // A regular file matches only itself; a directory matches any descendant, since
    // Path.startsWith compares whole name elements.
    if (base.isFile) return isSameFile(base, candidate)

    return runCatching {
        val basePath = base.canonicalFile.toPath()
        val candidatePath = candidate.canonicalFile.toPath()
        candidatePath.startsWith(basePath)
    }.getOrElse {
        logger.debug(it)
        false
    }
}

fun isSameFile(file: File, other: File): Boolean {
    return runCatching {
        file.canonicalPath == other.canonicalPath
    }.getOrElse {
        file.absolutePath == other.absolutePath
    }
}

fun getExamplesDirectory(specFile: File): File {
    // For specs/api.yaml this yields specs/api_examples beside the canonical spec.
    return specFile.canonicalFile.resolveSibling("${specFile.nameWithoutExtension}_examples")
}

fun findDictionaryFile(specFile: File): File? {
    val suffixes = listOf(
        "_dictionary.yml",
        "_dictionary.yaml",
        "_dictionary.json"
    )

    // Because the sequence is lazy, .yml is checked before .yaml and .json, and checking stops at
    // the first existing file.
    return suffixes.asSequence()
        .map { suffix ->
            resolveDictionaryCandidate(specFile, suffix)
        }
        .firstOrNull { it.exists() }
}

private fun resolveDictionaryCandidate(specFile: File, suffix: String): File {
    return specFile.canonicalFile.parentFile.resolve("${specFile.nameWithoutExtension}$suffix")
}

fun isPortFree(port: Int): Boolean =
    try {
        // The socket is closed at once, so a free port is released and could be taken before the
        // caller binds it.
        ServerSocket(port).use { true }
    } catch (e: Exception) {
        false
    }

fun getServerHost(defaultHost: String): String = System.getProperty("server.host") ?: defaultHost

fun File.relativizePath(baseDir: File, path: String? = null): String =
    if (!path.isNullOrBlank() && !File(path).isAbsolute) path
    else runCatching { canonicalFile.relativeTo(baseDir.canonicalFile).toForwardSlashPath() }
        .getOrElse { canonicalFile.toForwardSlashPath() }

fun Path.toForwardSlashes(): String = toString().replace("\\", "/")

fun File.toForwardSlashPath(): String = invariantSeparatorsPath.replace("\\", "/")

fun Path.isSubPathOf(parent: Path): Boolean {
    val child = this.toForwardSlashes()
    val base = parent.toForwardSlashes()

    // The appended slash keeps /a/bc from counting under /a/b, and equal paths give false.
    return child.startsWith(base.trimEnd('/') + "/")
}

fun Path.pathsEqual(other: Path, ignoreCase: Boolean = false): Boolean =
    this.toForwardSlashes().equals(other.toForwardSlashes(), ignoreCase)
