/*
 * Serializable reply holding a status string and an optional example descriptor, null by default.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesPartializeResponse(
    val status: String,
    val example: ExampleDescriptorDto? = null
)
