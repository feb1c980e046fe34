/*
 * Pairs a lint result with its failure kind, null after a successful parse.
 */
package io.ralraro.linter.internal.engine

import io.ralraro.linter.internal.model.LintResult

data class SpecLintOutcome(
    val result: LintResult,
    val failure: SpecFailureKind? = null
)
