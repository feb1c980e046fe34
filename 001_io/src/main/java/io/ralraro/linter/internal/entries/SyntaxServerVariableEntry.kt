/*
 * Immutable record of one server variable; a null enumValues can be told apart from an empty list.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation

data class SyntaxServerVariableEntry(
    val name: String,
    val defaultValue: String?,
    val enumValues: List<String>?,
    val location: SourceLocation,
)
