/*
 * Pairs a Swagger model schema with the source location where it appears.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.model.SourceLocation

data class LocatedInlineSchema(
    val schema: io.swagger.v3.oas.models.media.Schema<*>,
    val location: SourceLocation
)
