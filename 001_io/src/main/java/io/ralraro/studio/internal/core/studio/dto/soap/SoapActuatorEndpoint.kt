package io.ralraro.studio.internal.core.studio.dto.soap

import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import kotlinx.serialization.Serializable

/**
 * SOAP counterpart of ActuatorEndpointsEvent: actuator paths the spec does not know.
 */
@Serializable
data class SoapActuatorEndpoint(
    val type: String = "ActuatorEndpointsEvent",
    val missingApis: List<SoapOperationDTO>,
    val excludedApis: List<SoapOperationDTO> = emptyList()
)
