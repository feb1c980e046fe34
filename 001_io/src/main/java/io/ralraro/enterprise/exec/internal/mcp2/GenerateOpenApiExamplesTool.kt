/*
 * Exposes an MCP tool that generates external OpenAPI examples for one specification file. Each
 * call goes through handleCall to handleGenerateRequest, which binds the raw arguments and checks
 * that the path names a readable regular file. Only then does it run the example generator. Every
 * outcome, success or failure, is built as the same result DTO, converted to a map, and returned
 * both as JSON text and as structured content.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.CallToolResult
import io.modelcontextprotocol.spec.McpSchema.Tool
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.enterprise.exec.mcp.dto.McpGenerateOpenApiExamplesArgs
import io.ralraro.enterprise.exec.mcp.dto.McpGenerateOpenApiExamplesResult
import io.ralraro.openapi.example.tools.fix.impl.ExampleGenerator
import java.io.File

class GenerateOpenApiExamplesTool {
    /**
     * The Kotlin module is registered so Jackson can handle Kotlin classes when binding the
     * arguments and converting the result.
     */
    private val mapper = ObjectMapper().registerKotlinModule()
    /**
     * This Map<String, Any> target type is built once and reused by handleGenerateRequest to turn
     * the result DTO into the structured-content map.
     */
    private val resultMapType = mapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    fun createToolSpecification(): SyncToolSpecification {
        val tool =
            Tool
                .builder()
                .name("generate_openapi_examples")
                .description(
                    "Generate external examples for an OpenAPI specification using the Ralraro example generator. " +
                        "Filter syntax: PATH='/pets/*' && METHOD='GET'. " +
                        "Full syntax: https://docs.ralraro.io/spec_driven_api_development/contract_testing#filter-examples",
                ).inputSchema(
                    toolSchema(
                        mapOf(
                            "specPath" to stringProperty("Path to an existing OpenAPI specification visible to the MCP server process."),
                            "filter" to stringProperty(
                                "Optional Ralraro filter expression that limits example generation to matching endpoints " +
                                    "in the specification, e.g. PATH='/pets/*' && METHOD='GET'. " +
                                    "Full syntax: https://docs.ralraro.io/spec_driven_api_development/contract_testing#filter-examples"
                            ),
                        ),
                        required = listOf("specPath"),
                    ),
                ).build()

        return SyncToolSpecification
            .builder()
            .tool(tool)
            .callHandler { exchange, request -> handleCall(exchange, request) }
            .build()
    }

    private fun handleCall(exchange: McpSyncServerExchange?, request: CallToolRequest): CallToolResult = handleGenerateRequest(request)

    private fun handleGenerateRequest(request: CallToolRequest): CallToolResult {
        // Any conversion failure, such as a field of the wrong type, is swallowed into null args,
        // which then falls into the blank-specPath error below.
        val args = runCatching { mapper.convertValue(request.arguments(), McpGenerateOpenApiExamplesArgs::class.java) }.getOrNull()
        val specPath = args?.specPath
        val result =
            when {
                // This case covers both missing args and an empty or whitespace path, and it
                // reports the raw value, or an empty path when none was given.
                specPath.isNullOrBlank() -> errorResult(specPath.orEmpty(), "specPath must be a non-empty string.")
                else -> {
                    // Canonicalizing resolves a relative path against the server process's working
                    // directory and removes . and .. segments, so every later message and result
                    // reports this resolved path.
                    val specFile = File(specPath).canonicalFile
                    when {
                        // isFile is false both for directories and for paths that do not exist, so
                        // both get this message.
                        !specFile.isFile -> errorResult(specFile.path, "Specification path does not identify an existing regular file.")
                        !specFile.canRead() -> errorResult(specFile.path, "Specification file is not readable by the MCP server process.")
                        else -> generateExamplesFor(specFile, args.filter)
                    }
                }
            }

        // One converted map serves as both the JSON text and the structured content, so the two
        // views carry the same data.
        val structured: Map<String, Any> = mapper.convertValue(result, resultMapType)
        // isError is set only for status "error", so a "generated" result is reported as a
        // success.
        return CallToolResult
            .builder()
            .addTextContent(mapper.writeValueAsString(structured))
            .structuredContent(structured)
            .isError(result.status == "error")
            .build()
    }

    /**
     * Loads the configuration and builds a new generator on every call, and returns only the path
     * of each generated file.
     */
    private fun generateExamplesFor(specFile: File, filter: String?): McpGenerateOpenApiExamplesResult =
        try {
            val config = loadRalraroConfigIfAvailableElseDefault()
            val service = ExampleGenerator(ExampleModule(config))
            val examples = service.generate(specFile, ScenarioFilter(filter = filter), false).map { it.path }
            McpGenerateOpenApiExamplesResult(
                status = "generated",
                specPath = specFile.path,
                generatedPaths = examples,
            )
        } catch (ex: Exception) {
            // Any exception becomes an error result, and a null or blank message is replaced with
            // a generic hint so the diagnostics never hold an empty message.
            errorResult(specFile.path, ex.message?.takeIf { it.isNotBlank() } ?: "Example generation failed. The specification may be invalid; check and fix it, then retry.")
        }

    /**
     * This is the shared error shape: status "error", no generated paths, and the message as the
     * single diagnostic.
     */
    private fun errorResult(specPath: String, message: String): McpGenerateOpenApiExamplesResult =
        McpGenerateOpenApiExamplesResult(
            status = "error",
            specPath = specPath,
            generatedPaths = emptyList(),
            diagnostics = listOf(message),
        )
}
