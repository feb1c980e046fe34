/*
 * Serializable response carrying a list of OpenApiGeneratedExample entries plus an optional error
 * message that defaults to null.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesGenerateResponse(
    val examples: List<OpenApiGeneratedExample>,
    val errorMessage: String? = null,
)
