/*
 * Serializable list of async examples; an absent operations field decodes as an empty list.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesListResponse(
    val examples: List<AsyncExampleItem>,
    val operations: List<AsyncExampleOperation> = emptyList()
)
