/*
 * Pairs an example value, which may be null, with its source location and an optional second
 * location.
 */
package io.ralraro.linter.internal.engine.tree

import io.ralraro.linter.internal.model.SourceLocation

internal data class ExampleCandidate(
    val value: Any?,
    val location: SourceLocation,
    val from: SourceLocation? = null,
)
