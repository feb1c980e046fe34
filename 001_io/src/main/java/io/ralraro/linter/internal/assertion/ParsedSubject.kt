/*
 * Names the node type a rule targets, a list of property names, parent keys to include or exclude,
 * and an optional parent-key match string.
 */
package io.ralraro.linter.internal.assertion

internal data class ParsedSubject(
    val type: String,
    val property: List<String>,
    val filterInParentKeys: List<String>,
    val filterOutParentKeys: List<String>,
    val matchParentKeys: String?
)
