/*
 * Serializable request naming a spec file, an example id and the new content for that example.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesUpdateRequest(
    val specFile: String,
    val exampleId: String,
    val exampleContent: String,
)
