/*
 * Describes one rule finding: its rule, severity, message and locations, plus optional
 * suggestions, origin, reference, maturity level and an ignored flag.
 */
package io.ralraro.linter.internal.model

data class LintProblem(
    val ruleId: String,
    val severity: LintSeverity,
    val message: String,
    val location: List<SourceLocation>,
    val type: String? = null,
    val suggest: List<String> = emptyList(),
    val from: SourceLocation? = null,
    val reference: String? = null,
    val requiredForMaturity: RuleMaturityLevel? = null,
    val ignored: Boolean = false
)
