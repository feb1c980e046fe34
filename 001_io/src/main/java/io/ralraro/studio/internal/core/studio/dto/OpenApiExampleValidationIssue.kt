/*
 * A kotlinx-serializable value describing one issue, located by a JSON path string.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit chips, since they default to an empty list.
 */
@Serializable
data class OpenApiExampleValidationIssue(
    val jsonPath: String,
    val description: String,
    val severity: String,
    val chips: List<IssueChip> = emptyList()
)
