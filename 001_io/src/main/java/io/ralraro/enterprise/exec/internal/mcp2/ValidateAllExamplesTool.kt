/*
 * Exposes an MCP tool that takes configPath, checks that the file exists and is readable, runs a
 * license preflight, validates the config, and only when that passes validates its examples
 * against a scratch config. Every outcome, including a thrown exception, ends as a result object
 * rather than an exception. The result goes out both as JSON text and as structured content, and
 * it is flagged as an error whenever its status is not "valid".
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.RalraroConfigValidator
import io.ralraro.enterprise.exec.internal.results.ExampleValidationResults
import io.ralraro.enterprise.exec.mcp.dto.McpExampleValidationResult
import java.io.File

class ValidateAllExamplesTool(
    private val validator: RalraroConfigValidator = RalraroConfigValidator(),
    private val exampleService: McpExampleValidator = McpExampleValidator(),
) {
    private val objectMapper = ObjectMapper()

    /**
     * Builds the tool definition with an input schema that requires configPath and an output
     * schema from ExampleValidationResults, and sends every call to handleCall.
     */
    fun toSyncToolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool =
                McpSchema.Tool.builder()
                    .name("validate_all_examples")
                    .description(
                            "Validate all specifications and applicable examples configured by ralraro.yaml. " +
                                    "OpenAPI validation includes inline and external examples with strict competing-example detection."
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
                    .outputSchema(ExampleValidationResults.loadSchema())
                    .build()

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler { _, request -> handleCall(request) }
                .build()
    }

    private fun handleCall(request: McpSchema.CallToolRequest): McpSchema.CallToolResult {
        val arguments = request.arguments()
        // A missing key or a non-string value becomes null here, so both fall into the blank-path
        // error below.
        val configPath = arguments?.get("configPath") as? String
        val result =
                if (configPath.isNullOrBlank()) {
                    ExampleValidationResults.errorResult(
                            configPath.orEmpty(),
                            "configPath must be a non-empty string."
                    )
                } else {
                    validateFile(File(configPath))
                }

        // The same map is serialized to text and attached as structured content, so clients that
        // read either form see the same data; invalid results are flagged as errors too.
        val structuredContent = result.toStructuredContent()
        return McpSchema.CallToolResult.builder()
                .addTextContent(objectMapper.writeValueAsString(structuredContent))
                .structuredContent(structuredContent)
                .isError(result.status != "valid")
                .build()
    }

    /**
     * Steps run in this order: regular file, readable, license, config validation, examples; the
     * first failure returns its result and the later steps are skipped.
     */
    private fun validateFile(file: File): McpExampleValidationResult {
        return try {
            // Canonicalizing can throw; the catch then reports the path as given, because no
            // canonical path exists yet.
            val canonicalFile = file.canonicalFile
            val canonicalPath = canonicalFile.path
            when {
                !canonicalFile.isFile ->
                        ExampleValidationResults.errorResult(
                                canonicalPath,
                                "Config path does not identify an existing regular file."
                        )
                !canonicalFile.canRead() ->
                        ExampleValidationResults.errorResult(
                                canonicalPath,
                                "Config file is not readable by the MCP server process."
                        )
                else -> {
                    // The license is checked only after both file checks pass, and a failed check
                    // returns early from the try with its remedy appended to the message.
                    val license = McpLicenseChecker.check()
                    if (!license.isValid) {
                        return ExampleValidationResults.errorResult(
                                canonicalPath,
                                "License preflight failed. ${license.remedy}"
                        )
                    }
                    // Validation runs inside ConfigFilePathGuard.runWithConfigPath on the
                    // canonical file; examples are validated only when this yields Valid.
                    when (val validation =
                                    ConfigFilePathGuard.runWithConfigPath(
                                            canonicalFile
                                    ) { validator.validate(canonicalFile) }
                    ) {
                        is ConfigValidationResult.Invalid ->
                                ExampleValidationResults.invalidResult(
                                        canonicalPath,
                                        validation.output.map { error ->
                                            listOfNotNull(
                                                            error.instanceLocation
                                                                    .takeIf { it.isNotBlank() },
                                                            error.error
                                                    ).joinToString(": ")
                                        }
                                )
                        is ConfigValidationResult.Valid ->
                                validateExamples(canonicalFile)
                    }
                }
            }
        } catch (_: Exception) {
            // Any exception from the steps above, including one from examples validation, is
            // reduced to this fixed message.
            ExampleValidationResults.errorResult(
                    file.path,
                    "Configured examples could not be resolved or validated."
            )
        }
    }

    /**
     * Validates examples against the scratch config opened from the file's path, not against the
     * file itself.
     */
    private fun validateExamples(file: File): McpExampleValidationResult {
        val scratch = openScratchConfig(file.path)
        try {
            return exampleService.validatePaths(
                    configFile = scratch.configFile,
                    format = file.path
            )
        } finally {
            // Closing in finally releases the scratch config even when validatePaths throws; that
            // exception still propagates to the catch in validateFile.
            scratch.close()
        }
    }
}
