/*
 * Pairs a Swagger Schema model with a source location.
 */
package io.ralraro.linter.internal.engine.tree

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

internal data class LocatedSchema(
    val schema: Schema<*>,
    val location: SourceLocation,
)
