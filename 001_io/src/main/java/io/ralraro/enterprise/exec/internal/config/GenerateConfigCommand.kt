package io.ralraro.enterprise.exec.internal.config

import java.io.File

/**
 * Surrounding whitespace is trimmed before validation, and the trimmed name is returned.
 */
fun requireDependencyName(value: String): String {
    val name = value.trim()
    require(name.matches(DEPENDENCY_NAME_PATTERN)) {
        "$value is not a valid dependency name. Use letters, digits, '_' or '-', starting with a letter."
    }
    return name
}

private const val RESERVED_PORT = 9999

private val DEPENDENCY_NAME_PATTERN = Regex("[A-Za-z][A-Za-z0-9_-]*")

/**
 * Example: "my api.v1.yaml" at index 0 becomes "my-api-v1-1"; the suffix is one-based.
 */
internal fun derivedDependencyName(file: File, index: Int): String {
    val stem = file.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_-]+"), "-").trim('-')
    // An empty stem or one starting with a non-letter falls back to "dependency".
    val base = stem.takeIf { it.isNotEmpty() && it.first().isLetter() } ?: "dependency"
    return requireDependencyName("$base-${index + 1}")
}
