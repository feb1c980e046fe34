/*
 * Immutable record of one tag, whose name and description may be null.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation

data class SyntaxTagEntry(
    val name: String?,
    val description: String?,
    val location: SourceLocation,
)
