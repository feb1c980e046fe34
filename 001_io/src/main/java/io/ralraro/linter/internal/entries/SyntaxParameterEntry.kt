/*
 * Immutable record of one parameter and its SourceLocation; nullable fields allow absent values,
 * and `in` is backticked because it is a Kotlin keyword.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation

data class SyntaxParameterEntry(
    val name: String?,
    val `in`: String?,
    val style: String?,
    val explode: Boolean?,
    val isBooleanSchema: Boolean,
    val isArraySchema: Boolean,
    val location: SourceLocation,
)
