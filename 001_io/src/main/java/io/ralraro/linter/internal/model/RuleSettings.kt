/*
 * Holds a severity, defaulting to error, with an optional message.
 */
package io.ralraro.linter.internal.model

internal typealias DistinctIssueGroup = Pair<LintSeverity, String>

data class RuleSettings(
    val severity: LintSeverity = LintSeverity.error,
    val message: String? = null,
)
