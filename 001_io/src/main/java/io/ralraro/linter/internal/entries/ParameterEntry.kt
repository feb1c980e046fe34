/*
 * Pairs one swagger Parameter with its owner type, path and source location; the HTTP method is
 * nullable, and the second location, from, defaults to null when not given.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.parameters.Parameter

internal data class ParameterEntry(
    val ownerType: OwnerType,
    val path: String,
    val method: PathItem.HttpMethod?,
    val parameter: Parameter,
    val location: SourceLocation,
    val from: SourceLocation? = null,
)
