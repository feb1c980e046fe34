/*
 * Serializable payload listing missing endpoints and, optionally, excluded ones; excluded defaults
 * to empty and type to the class name.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ActuatorEndpointsEvent(
    val type: String = "ActuatorEndpointsEvent",
    val missing: List<EndpointDTO>,
    val excluded: List<EndpointDTO> = emptyList()
)
