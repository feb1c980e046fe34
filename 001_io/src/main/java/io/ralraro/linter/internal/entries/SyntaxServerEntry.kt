/*
 * Immutable record of one server, with a nullable url, its variables and its SourceLocation.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation

data class SyntaxServerEntry(
    val url: String?,
    val location: SourceLocation,
    val variables: List<SyntaxServerVariableEntry>,
)
