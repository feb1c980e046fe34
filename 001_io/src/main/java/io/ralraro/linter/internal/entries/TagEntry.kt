/*
 * Same fields as SyntaxTagEntry, except that name must be non-null here.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation

data class TagEntry(
    val name: String,
    val description: String?,
    val location: SourceLocation,
)
