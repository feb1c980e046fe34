/*
 * Carries the path and constraint conditions that guide candidate example generation.
 */
package io.ralraro.arazzo.internal.candidate

import io.ralraro.arazzo.internal.condition.Condition

internal data class PatternCandidateContext(
    val path: String,
    val constraints: List<Condition>,
)
