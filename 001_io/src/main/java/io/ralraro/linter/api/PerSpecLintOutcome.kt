/*
 * Status for one specification, paired with a maturity string that may be null.
 */
package io.ralraro.linter.api

data class PerSpecLintOutcome(
    val result: LintResultStatus,
    val maturity: String?,
)
