/*
 * Describes one dependency by its name and specification path, with an optional base URL, read by
 * Jackson through the constructor.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class McpGenerationDependency
    @JsonCreator
    constructor(
        @JsonProperty("name")
        val name: String,
        @JsonProperty("specificationPath")
        val specificationPath: String,
        @JsonProperty("baseUrl")
        val baseUrl: String? = null,
    )
