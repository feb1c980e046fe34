package io.ralraro.studio.internal.core.studio.dto.soap

import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import kotlinx.serialization.Serializable

/**
 * SOAP counterpart of EndpointEvent: the operations of the spec under test.
 */
@Serializable
data class SoapEndpointEvent(
    val type: String = "EndpointEvent",
    val available: List<SoapOperationDTO>,
    val missingOperations: List<SoapOperationDTO> = emptyList()
)
