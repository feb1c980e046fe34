/*
 * Pairs a lint outcome with the SARIF JSON produced for it.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.api.PerSpecLintOutcome

data class LintedSpecificationResult(
    val outcome: PerSpecLintOutcome,
    val sarifJson: String
)
