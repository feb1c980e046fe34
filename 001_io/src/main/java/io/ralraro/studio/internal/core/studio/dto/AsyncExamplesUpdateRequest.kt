/*
 * Serializable request naming a spec file and example id, with new content.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesUpdateRequest(
    val specFile: String,
    val exampleId: String,
    val content: String
)
