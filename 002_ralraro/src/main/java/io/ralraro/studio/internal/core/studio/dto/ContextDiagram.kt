/*
 * Pairs a name with a data string in a data class that kotlinx.serialization can encode and
 * decode.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ContextDiagram(
    val name: String,
    val data: String
)
