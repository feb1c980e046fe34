/*
 * Holds a failure message with its source location, an optional second location, and a
 * location-resolve flag that defaults to true.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.model.SourceLocation

internal data class ExampleValidationFailure(
    val defaultMessage: String,
    val location: SourceLocation,
    val from: SourceLocation? = null,
    val resolveLocation: Boolean = true,
)
