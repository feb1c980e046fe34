/*
 * Immutable record pairing an id and path with an optional download URL and profile.
 */
package io.ralraro.enterprise.exec.internal.insights

internal data class LintBatchSpecification(
    val id: String,
    val path: String,
    val downloadUrl: String? = null,
    val profile: String? = null,
)
