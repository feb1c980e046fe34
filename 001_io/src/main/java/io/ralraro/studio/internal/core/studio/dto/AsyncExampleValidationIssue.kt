/*
 * Serializable record of one validation issue, located by a JSON path string, with severity as
 * free text.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.RuleViolationSnapshot
import kotlinx.serialization.Serializable

/**
 * Both lists have defaults, so kotlinx.serialization accepts input that omits them when decoding.
 */
@Serializable
data class AsyncExampleValidationIssue(
    val jsonPath: String,
    val description: String,
    val severity: String,
    val ruleViolations: List<RuleViolationSnapshot> = emptyList(),
    val chips: List<IssueChip> = emptyList(),
)
