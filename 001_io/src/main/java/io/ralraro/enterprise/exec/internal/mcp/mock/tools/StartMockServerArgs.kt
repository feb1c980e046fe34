/*
 * Arguments for starting a mock, bound by Jackson. Only mockId is required, and absent properties
 * become null. Annotating both parameter and field uses the same names for reading and writing.
 */
package io.ralraro.enterprise.exec.internal.mcp.mock.tools

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

data class StartMockServerArgs @JsonCreator constructor(
    @param:JsonProperty("mockId")
    @field:JsonProperty("mockId")
    val mockId: String,
    @param:JsonProperty("configPath")
    @field:JsonProperty("configPath")
    val configPath: String? = null,
    @param:JsonProperty("contractPaths")
    @field:JsonProperty("contractPaths")
    val contractPaths: List<String>? = null,
    @param:JsonProperty("port")
    @field:JsonProperty("port")
    val port: Int? = null,
    @param:JsonProperty("exampleDirectories")
    @field:JsonProperty("exampleDirectories")
    val exampleDirectories: List<String>? = null,
) {
    /**
     * True when any of the three is given, even as an empty list. configPath is not counted.
     */
    @JsonIgnore
    fun hasOptionalFields(): Boolean =
        contractPaths != null || port != null || exampleDirectories != null

    @JsonIgnore
    fun hasConfigPath(): Boolean = !configPath.isNullOrBlank()
}
