/*
 * A kotlinx-serializable response that wraps a single content string in one field.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesContentResponse(
    val content: String
)
