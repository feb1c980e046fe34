/*
 * Carries the arguments for generating a config, which Jackson builds through the annotated
 * constructor. They name one system under test, zero or more dependencies, an optional host and
 * port for those dependencies, and an overwrite flag that defaults to false.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class McpGenerateConfigArgs
    @JsonCreator
    constructor(
        @JsonProperty("configPath")
        val configPath: String,
        @JsonProperty("expectedConfigIdentity")
        val expectedConfigIdentity: String?,
        @JsonProperty("systemUnderTest")
        val systemUnderTest: McpGenerationSystemUnderTest,
        @JsonProperty("dependencies")
        val dependencies: List<McpGenerationDependency> = emptyList(),
        @JsonProperty("dependencyHost")
        val dependencyHost: String? = null,
        @JsonProperty("dependencyPort")
        val dependencyPort: Int? = null,
        @JsonProperty("overwrite")
        val overwrite: Boolean = false,
    )
