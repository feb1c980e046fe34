/*
 * Serializable record of one endpoint: its path, HTTP method and response status, with optional
 * content types written under underscore-prefixed keys. The secondary constructors map scenarios,
 * coverage endpoints and API entries into it.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.test.API
import io.ralraro.test.reports.coverage.Endpoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EndpointDTO(
    val path: String,
    val method: String,
    val response: Int,
    @SerialName("_requestContentType")
    val requestContentType: String? = null,
    @SerialName("_responseContentType")
    val responseContentType: String? = null,
    val excluded: Boolean = false
) {
    /**
     * The path passes through convertPathParameterStyle first. The other constructors keep the
     * path unchanged and leave excluded false.
     */
    constructor(scenario: Scenario, excluded: Boolean) : this(
        convertPathParameterStyle(scenario.path), scenario.method, scenario.status, scenario.requestContentType, scenario.responseContentType, excluded
    )

    constructor(endpoint: Endpoint) : this(endpoint.path, endpoint.method, endpoint.responseStatus, endpoint.requestContentType, endpoint.responseContentType)
    /**
     * Response is 0 and both content types are null here.
     */
    constructor(api: API) : this(api.path, api.method, 0)
}
