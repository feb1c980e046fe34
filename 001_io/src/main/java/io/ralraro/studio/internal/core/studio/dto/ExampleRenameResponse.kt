/*
 * Serializable reply that wraps one ExampleDescriptorDto as its only field.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExampleRenameResponse(
    val example: ExampleDescriptorDto,
)
