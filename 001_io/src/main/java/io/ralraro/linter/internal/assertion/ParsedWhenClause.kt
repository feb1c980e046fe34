/*
 * Pairs a parsed subject with a map from each required key to its expected value.
 */
package io.ralraro.linter.internal.assertion

internal data class ParsedWhenClause(
    val on: ParsedSubject,
    val must: Map<String, Any?>
)
