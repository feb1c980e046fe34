/*
 * Sealed set of lint outcomes: a JSON report with its result, or one of two rejections.
 */
package io.ralraro.linter.api

import io.ralraro.linter.internal.model.LintResult

sealed interface LintOutcome {
    data class Report(val json: String, val result: LintResult) : LintOutcome
    data object InvalidSpecification : LintOutcome
    data object UnsupportedSpecification : LintOutcome
}
