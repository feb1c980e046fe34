/*
 * Wraps a list of endpoint DTOs in a serializable payload whose type field defaults to
 * "EndpointEvent".
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class EndpointEvent(
    val type: String = "EndpointEvent",
    val endpoints: List<EndpointDTO>
)
