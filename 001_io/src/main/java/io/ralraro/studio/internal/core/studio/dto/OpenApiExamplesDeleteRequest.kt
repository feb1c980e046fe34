/*
 * Serializable request body naming one spec file and the list of example IDs to delete.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesDeleteRequest(
    val specFile: String,
    val exampleIds: List<String>
)
