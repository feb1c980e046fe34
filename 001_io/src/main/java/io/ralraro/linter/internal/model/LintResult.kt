/*
 * Bundles all problems with their totals, an optional maturity assessment and notes.
 */
package io.ralraro.linter.internal.model

data class LintResult(
    val problems: List<LintProblem>,
    val totals: LintTotals,
    val maturity: MaturityAssessment? = null,
    val notes: List<String> = emptyList()
)
