/*
 * Names the mock server a reply refers to, built by from out of the start mode. A config start
 * carries only its config path, and a direct start carries contract paths, port and example
 * directories. configPath and port are left out of the JSON when null.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.enterprise.exec.internal.mcp.mock.tools.MockStartMode
import java.io.File

data class MockServerIdentity(
    @param:JsonProperty("mockId") @field:JsonProperty("mockId") val mockId: String,
    @param:JsonProperty("mode") @field:JsonProperty("mode") val mode: String,
    @param:JsonProperty("configPath") @field:JsonProperty("configPath") @field:JsonInclude(JsonInclude.Include.NON_NULL) val configPath: String? = null,
    @param:JsonProperty("contractPaths") @field:JsonProperty("contractPaths") val contractPaths: List<String> = emptyList(),
    @param:JsonProperty("port") @field:JsonProperty("port") @field:JsonInclude(JsonInclude.Include.NON_NULL) val port: Int? = null,
    @param:JsonProperty("exampleDirectories") @field:JsonProperty("exampleDirectories") val exampleDirectories: List<String> = emptyList()
) {
    companion object {
        /**
         * Only two branches exist: Config gives mode "config" with empty lists and no port, and
         * Direct gives mode "direct" with no configPath.
         */
        fun from(mockId: String, source: MockStartMode): MockServerIdentity {
            return when (source) {
                is MockStartMode.Config -> {
                    // Falls back to the path as given when it cannot be canonicalized
                    val canonicalConfigPath = runCatching { File(source.configPath).canonicalPath }.getOrElse { source.configPath }
                    // Canonicalizing lets a relative path and an absolute path to the same file
                    // yield the same configPath.
                    MockServerIdentity(mockId = mockId, mode = "config", configPath = canonicalConfigPath)
                }
                is MockStartMode.Direct -> MockServerIdentity(
                    mockId = mockId,
                    mode = "direct",
                    contractPaths = source.contractPaths,
                    port = source.port,
                    exampleDirectories = source.exampleDirectories
                )
            }
        }
    }
}
