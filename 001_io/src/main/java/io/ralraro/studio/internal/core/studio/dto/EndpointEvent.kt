/*
 * Serializable event holding included and excluded endpoint lists, with a type string that
 * defaults to "EndpointEvent".
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class EndpointEvent(val type: String = "EndpointEvent", val endpoints: List<EndpointDTO>, val excluded: List<EndpointDTO>)
