/*
 * Serializable response that carries only a specification file path string.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArazzoGenerationResponse(
    val specFilePath: String
)
