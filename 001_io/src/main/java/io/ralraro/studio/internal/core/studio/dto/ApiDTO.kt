/*
 * Holds one API operation's method, path, status and content types as a serializable record, built
 * either from a coverage Endpoint or from a Scenario. The response content type is serialized
 * under the key _responseContentType rather than its property name.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.test.reports.coverage.Endpoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiDTO(
    val method: String,
    val path: String,
    val staus: Int,
    val requestContentType: String?,
    @SerialName("_responseContentType")
    val responseContentType: String?,
) {
    constructor(endpoint: Endpoint) : this(
        method = endpoint.method,
        path = endpoint.path,
        staus = endpoint.responseStatus,
        requestContentType = endpoint.requestContentType,
        responseContentType = endpoint.responseContentType
    )

    /**
     * Unlike the Endpoint constructor, this one passes the scenario path through
     * convertPathParameterStyle before storing it.
     */
    constructor(scenario: Scenario) : this(
        method = scenario.method,
        path = convertPathParameterStyle(scenario.path),
        staus = scenario.status,
        requestContentType = scenario.requestContentType,
        responseContentType = scenario.responseContentType
    )
}
