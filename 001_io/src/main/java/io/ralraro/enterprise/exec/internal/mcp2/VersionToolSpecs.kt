/*
 * Defines two argument-free MCP tools: one reports runtime version strings and one reports license
 * status. Both are built by buildToolSpec. It derives a strict object output schema from the given
 * properties and required keys, takes an empty input schema, and on every call invokes the result
 * provider. The resulting map is returned both as JSON text and as structured content. Neither
 * tool ever marks its result as an error; a license problem is expressed through the status value
 * instead.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.enterprise.executable.VersionInfo
import io.ralraro.enterprise.core.VersionInfo as RalraroVersionInfo

internal object VersionToolSpecs {
    /**
     * Included in the runtime info result and declared as a required property in both output
     * schemas.
     */
    private const val contractVersion = "1"
    private val jsonMapper = ObjectMapper()

    fun runtimeInfoSpec(): McpServerFeatures.SyncToolSpecification =
        buildToolSpec(
            name = "get_runtime_info",
            description = "Return Ralraro Enterprise and Core runtime versions.",
            properties =
                mapOf(
                    "contractVersion" to stringSchema("Version of this MCP result contract"),
                    "enterpriseVersion" to stringSchema("Ralraro Enterprise version"),
                    "coreVersion" to stringSchema("Ralraro Core version"),
                ),
            required = listOf("contractVersion", "enterpriseVersion", "coreVersion"),
            resultProvider = ::runtimeInfoResult,
        )

    fun licenseCheckSpec(): McpServerFeatures.SyncToolSpecification =
        buildToolSpec(
            name = "check_license",
            description =
                "Check whether an active Enterprise or trial license is available in the server environment. " +
                    "Does not consume a test invocation.",
            properties =
                mapOf(
                    "contractVersion" to stringSchema("Version of this MCP result contract"),
                    "status" to
                        mapOf(
                            "type" to "string",
                            "description" to "License status",
                            "enum" to listOf("valid", "unavailable", "invalid", "insufficient"),
                        ),
                    "remedy" to
                        stringSchema(
                            "Safe action to resolve a non-valid status; no action is required when valid",
                        ),
                ),
            required = listOf("contractVersion", "status", "remedy"),
            resultProvider = ::licenseStatusResult,
        )

    /**
     * Each caller passes matching properties and required lists, and the result provider must
     * produce a map that fits that schema.
     */
    private fun buildToolSpec(
        name: String,
        description: String,
        properties: Map<String, Any>,
        required: List<String>,
        resultProvider: () -> Map<String, Any?>,
    ): McpServerFeatures.SyncToolSpecification {
        // additionalProperties false means the result map may contain only the listed keys. For
        // runtime info, the three keys written by runtimeInfoResult match the three required ones
        // exactly.
        val outputSchema = mapOf(
            "type" to "object",
            "properties" to properties,
            "required" to required,
            "additionalProperties" to false,
        )

        return McpServerFeatures.SyncToolSpecification
            .builder()
            .tool(
                McpSchema.Tool
                    .builder()
                    .name(name)
                    .description(description)
                    .inputSchema(toolSchema(emptyMap(), emptyList()))
                    .outputSchema(outputSchema)
                    .build(),
            ).callHandler { _, _ ->
                val result = resultProvider()

                // The provider runs on every call rather than once at build time, so each
                // invocation reads current version and license information. isError stays false
                // even for a non-valid license status.
                McpSchema.CallToolResult
                    .builder()
                    .addTextContent(jsonMapper.writeValueAsString(result))
                    .structuredContent(result)
                    .isError(false)
                    .build()
            }
            .build()
    }

    /**
     * Helper for plain string properties; the status property is written out by hand because it
     * also needs an enum.
     */
    private fun stringSchema(description: String): Map<String, Any> =
        mapOf("type" to "string", "description" to description)

    private fun runtimeInfoResult(): Map<String, Any?> =
        mapOf(
            "contractVersion" to contractVersion,
            "enterpriseVersion" to VersionInfo.describe(),
            "coreVersion" to RalraroVersionInfo.describe(),
        )

    /**
     * The map comes from McpLicenseChecker. Under the output schema, it must supply
     * contractVersion, status and remedy and nothing else.
     */
    private fun licenseStatusResult(): Map<String, Any?> =
        McpLicenseChecker.check().toMap()
}
