/*
 * Pairs a Swagger Example model with a source location.
 */
package io.ralraro.linter.internal.engine.tree

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.examples.Example

internal data class LocatedExample(
    val example: Example,
    val location: SourceLocation,
)
