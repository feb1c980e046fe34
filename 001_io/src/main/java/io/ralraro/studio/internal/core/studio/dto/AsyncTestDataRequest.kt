/*
 * Serializable request naming an operation, channel and action, with nullable count and isExcluded
 * defaulting to 0 and false.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncTestDataRequest (
    val operation: String,
    val channel: String,
    val action: String,
    val count: Int? = 0,
    val isExcluded: Boolean? = false
)
