/*
 * Counts of errors, warnings and ignored problems for one lint result.
 */
package io.ralraro.linter.internal.model

data class LintTotals(
    val errors: Int,
    val warnings: Int,
    val ignored: Int
)
