/*
 * Immutable record pairing one path string with its SourceLocation.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation

data class SyntaxPathEntry(
    val path: String,
    val location: SourceLocation,
)
