/*
 * Serializable result holding an optional error message and an optional example descriptor.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Null defaults let kotlinx decoding accept input missing either field.
 */
@Serializable
data class OpenApiExamplesFixResponse(
    val errorMessage: String? = null,
    val example: ExampleDescriptorDto? = null
)
