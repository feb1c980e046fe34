/*
 * Serializable response wrapping a single content string for an async example.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleContentResponse(
    val content: String
)
