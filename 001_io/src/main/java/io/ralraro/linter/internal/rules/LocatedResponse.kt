/*
 * Pairs a Swagger API response with the source location where it was found.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.model.SourceLocation

data class LocatedResponse(
    val response: io.swagger.v3.oas.models.responses.ApiResponse,
    val location: SourceLocation
)
