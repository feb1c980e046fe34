package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import kotlinx.serialization.Serializable

/**
 * One SOAP operation: the endpoint path (called port here) and its SOAPAction.
 */
@Serializable
data class SoapOperationDTO(val port: String, val soapAction: String) {
    companion object {
        /**
         * A scenario without a SOAPAction is not a SOAP operation and gives null. Quotes and a
         * leading slash are stripped from the action.
         */
        fun from(scenario: Scenario): SoapOperationDTO? {
            val action = scenario.soapActionUnescaped?.trim()?.removeSurrounding("\"")?.removePrefix("/")
                ?.takeIf { it.isNotBlank() } ?: return null
            return SoapOperationDTO(convertPathParameterStyle(scenario.path), action)
        }
    }
}
