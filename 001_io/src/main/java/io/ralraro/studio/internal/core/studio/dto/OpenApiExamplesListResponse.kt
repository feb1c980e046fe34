/*
 * Serializable response wrapping a single list of OpenApiExampleRow entries.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesListResponse(
    val rows: List<OpenApiExampleRow>,
)
