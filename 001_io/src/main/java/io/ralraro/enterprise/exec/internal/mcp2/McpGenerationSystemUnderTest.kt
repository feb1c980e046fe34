/*
 * Names the system under test by a specification path and a required base URL, both read by
 * Jackson.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class McpGenerationSystemUnderTest
    @JsonCreator
    constructor(
        @JsonProperty("specificationPath")
        val specificationPath: String,
        @JsonProperty("baseUrl")
        val baseUrl: String,
    )
