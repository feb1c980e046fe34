/*
 * Builds three MCP tools that start, stop and list mock servers, each pairing a tool definition
 * with a handler that delegates to MockServerManager. Handlers convert the request arguments into
 * typed objects with a local Jackson mapper, call the manager, and wrap the outcome with
 * buildResult. buildResult sends a text message plus the same object as structured content, and
 * every tool declares the schema from MockSchemaLoader as its output schema. Start and stop catch
 * exceptions and return results with status "error" instead of letting the exception escape the
 * handler.
 */
package io.ralraro.enterprise.exec.internal.mcp.mock.tools

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import application.mcp.server.typedProperty
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification
import io.modelcontextprotocol.spec.McpSchema.CallToolResult
import io.modelcontextprotocol.spec.McpSchema.Tool
import io.ralraro.enterprise.exec.internal.mcp.SchemaBuilder
import io.ralraro.enterprise.exec.mcp.dto.MockServerIdentity
import io.ralraro.enterprise.exec.mcp.dto.MockStartResult
import io.ralraro.enterprise.exec.mcp.dto.MockStopResult

internal class MockServerTools(
    private val service: MockServerManager,
) {
    /**
     * In the start handler, an exception from either argument conversion or startServer becomes a
     * MockStartResult with status "error". The mockId is read raw from the arguments, falling back
     * to an empty string when it is absent or not a string. The mode is "unknown" because no mode
     * was resolved.
     */
    fun createStartToolSpecification(): SyncToolSpecification =
        SyncToolSpecification
            .builder()
            .tool(
                Tool.builder().name("start_mock_server")
                    .description("Validate configured examples before starting a config-based mock server. Direct contractPaths mode keeps its explicit inputs.")
                    .inputSchema(
                        toolSchema(
                            properties =
                                mapOf(
                                    "mockId" to stringProperty("Stable identifier used to stop or identify the mock server"),
                                    "configPath" to stringProperty("Path to an existing ralraro.yaml visible to the MCP server process. For Docker, use a path inside a mounted volume."),
                                    "contractPaths" to SchemaBuilder.arraySchema("Specification paths visible to the MCP server process. For Docker, use paths inside a mounted volume. Cannot be combined with config inputs.", stringProperty("Path to a contract specification file.")),
                                    "port" to typedProperty("integer", "Optional mock port for direct mode."),
                                    "exampleDirectories" to SchemaBuilder.arraySchema("Optional example directories visible to the MCP server process.", stringProperty("Path to a directory containing examples.")),
                                ),
                            required = listOf("mockId"),
                        ),
                    ).outputSchema(MockSchemaLoader.loadMockServerSchema()).build(),
            ).callHandler { exchange, request ->
                val result =
                    runCatching { service.startServer(request.convertArguments()) }
                        .getOrElse { exception ->
                            MockStartResult(
                                status = "error",
                                message = exception.message ?: "Could not start mock server.",
                                mock =
                                    MockServerIdentity(
                                        mockId = request.arguments()?.get("mockId") as? String ?: "",
                                        mode = "unknown",
                                    ),
                            )
                        }
                // isError is derived from the status string, so a result that the manager itself
                // marks "error" is flagged the same way as a caught exception.
                return@callHandler buildResult(result.message, result.status == "error", result)
            }.build()

    /**
     * The stop handler separates two failure points. Unreadable arguments yield an error with an
     * empty mockId, while a failing stopServer keeps the parsed mockId and attaches whatever
     * identity findIdentity returns for it.
     */
    fun createStopToolSpecification(): SyncToolSpecification =
        SyncToolSpecification
            .builder()
            .tool(
                Tool.builder().name("stop_mock_server")
                    .description("Stop a running Ralraro Enterprise mock server by ID and return its flushed usage reports.")
                    .inputSchema(
                        toolSchema(
                            properties = mapOf("mockId" to stringProperty("Identifier supplied when the mock server was started")),
                            required = listOf("mockId"),
                        ),
                    ).outputSchema(MockSchemaLoader.loadMockServerSchema()).build(),
            ).callHandler { exchange, request ->
                val arguments = runCatching { request.convertArguments<StopMockServerArgs>() }.getOrElse { exception ->
                    val message = exception.message ?: "Could not read mock server ID."
                    // This returns early from the handler lambda. No identity lookup is attempted
                    // because no ID could be parsed.
                    return@callHandler buildResult(message, true, MockStopResult(text = message, mockId = "", status = "error", diagnostics = listOf(message)))
                }
                val mockId = arguments.mockId
                return@callHandler try {
                    val result = service.stopServer(mockId)
                    buildResult(result.text, result.status == "error", result)
                } catch (exception: Exception) {
                    val message = exception.message ?: "Could not stop mock server."
                    buildResult(message, true, MockStopResult(status = "error", text = message, mockId = mockId, mock = service.findIdentity(mockId), diagnostics = listOf(message)))
                }
            }.build()

    /**
     * The list tool takes no inputs and never marks its result as an error. Its text content comes
     * from the result's textContent.
     */
    fun createListToolSpecification(): SyncToolSpecification =
        SyncToolSpecification
            .builder()
            .tool(
                Tool.builder().name("list_mock_servers")
                    .description("List running Ralraro Enterprise mock servers with their start mode, inputs, and lifecycle state.")
                    .inputSchema(toolSchema(properties = emptyMap(), required = emptyList()))
                    .outputSchema(MockSchemaLoader.loadMockServerSchema())
                    .build(),
            ).callHandler { exchange, request ->
                val result = service.listServers()
                return@callHandler buildResult(result.textContent, isError = false, result = result)
            }.build()

    /**
     * The text content carries the readable message, and structuredContent carries the whole
     * result converted to a map by MockSchemaLoader, so both views describe the same outcome.
     */
    private fun buildResult(
        text: String,
        isError: Boolean,
        result: Any,
    ): CallToolResult =
        CallToolResult
            .builder()
            .addTextContent(text)
            .structuredContent(MockSchemaLoader.toMap(result))
            .isError(isError)
            .build()

    /**
     * A request without arguments is read as an empty map, so conversion always starts from a map.
     */
    private val io.modelcontextprotocol.spec.McpSchema.CallToolRequest.argumentsOrEmpty: Map<String, Any?>
        get() = arguments() ?: emptyMap()

    /**
     * The reified T lets a call site name the target type, for example
     * convertArguments<StopMockServerArgs>(). When Jackson cannot convert the arguments, the
     * exception is caught by the handlers' surrounding runCatching.
     */
    private inline fun <reified T> io.modelcontextprotocol.spec.McpSchema.CallToolRequest.convertArguments(): T =
        mapper.convertValue(argumentsOrEmpty, T::class.java)

    /**
     * This mapper is separate from MockSchemaLoader's and is used here only for argument
     * conversion.
     */
    private val mapper = ObjectMapper()
}
