/*
 * Bundles one parsed configurable rule: the subject it targets in on, its must conditions as
 * untyped values keyed by name, and its when clauses; message and reference may be null.
 */
package io.ralraro.linter.internal.assertion

import io.ralraro.linter.internal.model.LintSeverity

internal data class ParsedConfigurableRule(
    val ruleId: String,
    val severity: LintSeverity,
    val message: String?,
    val reference: String?,
    val fix: List<String>,
    val on: ParsedSubject,
    val must: Map<String, Any?>,
    val whenClauses: List<ParsedWhenClause>,
    val declarationOrder: Int
)
