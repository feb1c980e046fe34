/*
 * Serializable data record pairing one ExampleDescriptorDto with its list of AsyncExampleOperation
 * entries and its source strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleItem(
    val example: ExampleDescriptorDto,
    val operations: List<AsyncExampleOperation>,
    val sources: List<String>
)
