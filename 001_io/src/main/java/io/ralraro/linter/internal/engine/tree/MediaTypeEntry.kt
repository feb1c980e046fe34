/*
 * Records one media type with its name, its source location and the kind of element that owns it.
 */
package io.ralraro.linter.internal.engine.tree

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.MediaType

internal data class MediaTypeEntry(
    val owner: MediaTypeOwner,
    val mediaTypeName: String,
    val mediaType: MediaType,
    val location: SourceLocation,
)
