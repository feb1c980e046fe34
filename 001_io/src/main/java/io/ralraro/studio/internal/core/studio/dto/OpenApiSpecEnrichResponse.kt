/*
 * Serializable response holding a single group string for kotlinx.serialization encoding.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiSpecEnrichResponse(
    val group: String
)
