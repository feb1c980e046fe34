/*
 * Exposes a read-only MCP tool that validates the Ralraro config named by configPath. handleCall
 * checks the argument, validatePath canonicalizes the path and checks the file, and validateFile
 * runs the validator inside ConfigFilePathGuard. McpValidationResults then converts the outcome.
 * Every failure, including an exception, becomes an error result that is sent both as JSON text
 * and as structured content.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.RalraroConfigValidator
import io.ralraro.enterprise.exec.internal.results.McpValidationResults
import io.ralraro.enterprise.exec.mcp.dto.McpConfigValidationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigValidationStatus
import java.io.File

class ValidateConfigTool(
    private val validator: RalraroConfigValidator = RalraroConfigValidator(),
) {
    private val objectMapper = ObjectMapper()

    /**
     * The output schema comes from McpValidationResults, and each call goes to handleCall with the
     * exchange argument ignored.
     */
    fun toSyncToolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool =
                McpSchema.Tool.builder()
                        .name("validate_config")
                        .description(
                                "Read-only Ralraro config validation: parsing, version-specific schema/model checks, referenced source loading where supported, and v3 semantic checks."
                        )
                        .inputSchema(
                                toolSchema(
                                        properties =
                                                mapOf(
                                                        "configPath" to
                                                                stringProperty(
                                                                        "Path to an existing Ralraro YAML config visible to the MCP server process."
                                                                )
                                                ),
                                        required = listOf("configPath")
                                )
                        )
                        .outputSchema(McpValidationResults.loadValidationSchema())
                        .build()

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler { _, request -> handleCall(request) }
                .build()
    }

    private fun handleCall(request: McpSchema.CallToolRequest): McpSchema.CallToolResult {
        // A missing argument or a non-string value such as a number becomes null and gets the
        // blank-path error, with an empty path echoed back.
        val configPath = request.arguments()?.get("configPath") as? String
        val result =
                if (configPath.isNullOrBlank()) {
                    McpValidationResults.errorResult(
                            configPath.orEmpty(),
                            "configPath must be a non-empty string."
                    )
                } else {
                    validatePath(configPath)
                }
        // isError is true for any status other than VALID, so invalid configs are reported as tool
        // errors while still carrying their details.
        val structuredContent = result.toStructuredContent()
        return McpSchema.CallToolResult.builder()
                .addTextContent(objectMapper.writeValueAsString(structuredContent))
                .structuredContent(structuredContent)
                .isError(result.status != McpConfigValidationStatus.VALID)
                .build()
    }

    /**
     * Unlike the examples tool, this path runs no license check; it goes straight from the file
     * checks to validation.
     */
    private fun validatePath(path: String): McpConfigValidationResult {
        return try {
            // Canonicalizing resolves a relative path against the server's working directory and
            // can throw, which the catch turns into an error that names the path as given.
            val file = File(path).canonicalFile
            val canonicalPath = file.path
            when {
                // A directory or a nonexistent path fails here, before any read is attempted.
                !file.isFile ->
                        McpValidationResults.errorResult(
                                canonicalPath,
                                "Config path does not identify an existing regular file."
                        )
                !file.canRead() ->
                        McpValidationResults.errorResult(
                                canonicalPath,
                                "Config file is not readable by the MCP server process."
                        )
                else ->
                        McpValidationResults.fromValidation(
                                specPath = canonicalPath,
                                result = validateFile(file)
                        )
            }
        } catch (_: Exception) {
            // The original path is used because the canonical one may never have been computed.
            McpValidationResults.errorResult(
                    path,
                    "Config could not be read or validated."
            )
        }
    }

    /**
     * Wraps validation in ConfigFilePathGuard.runWithConfigPath so that validator.validate runs
     * inside that call; its Valid or Invalid result is passed through unchanged.
     */
    private fun validateFile(file: File): ConfigValidationResult {
        return ConfigFilePathGuard.runWithConfigPath(file) {
            validator.validate(file)
        }
    }
}
