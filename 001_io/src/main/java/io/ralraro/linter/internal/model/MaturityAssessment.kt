/*
 * Wraps the maturity level that an assessment reached.
 */
package io.ralraro.linter.internal.model

data class MaturityAssessment(
    val level: RuleMaturityLevel
)
