/*
 * Serializable event that carries a named diagram string, tagged by its default type field.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.Serializable

@Serializable
data class ArazzoMockDiagramEvent(
    val type: String = "ArazzoMockDiagramEvent",
    val name: String,
    val diagram: String,
)
