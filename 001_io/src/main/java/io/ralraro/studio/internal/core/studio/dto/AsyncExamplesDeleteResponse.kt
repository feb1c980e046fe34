/*
 * Holds one status string, encoded and decoded by kotlinx.serialization.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class AsyncExamplesDeleteResponse(
    val status: String
)
