/*
 * Wraps a list of AsyncExampleItem values in one kotlinx.serialization object.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class AsyncExamplesGenerateResponse(
    val examples: List<AsyncExampleItem>
)
