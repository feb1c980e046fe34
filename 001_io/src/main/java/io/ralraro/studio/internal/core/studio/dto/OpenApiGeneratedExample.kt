/*
 * Serializable result pairing an example descriptor with its created and existed flags.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiGeneratedExample(
    val example: ExampleDescriptorDto,
    val created: Boolean,
    val existed: Boolean
)
