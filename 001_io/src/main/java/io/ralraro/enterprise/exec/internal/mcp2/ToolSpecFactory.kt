/*
 * Builds MCP tool specifications whose results always use the test envelope output schema. The
 * caller supplies the name, description, input schema and handler. Each call goes through
 * invokeSafely, which converts any non-fatal throwable into an error McpTestToolResult built by
 * TestEnvelopeFactory. The result is then mapped onto a CallToolResult by the extension function.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.enterprise.exec.internal.mapping.McpTestToolResult
import io.ralraro.enterprise.exec.internal.mapping.TestEnvelopeFactory

internal class ToolSpecFactory {
    fun createToolSpec(
        name: String,
        description: String,
        inputSchema: McpSchema.JsonSchema,
        handler: (McpSchema.CallToolRequest) -> McpTestToolResult,
    ): McpServerFeatures.SyncToolSpecification =
        McpServerFeatures.SyncToolSpecification
            .builder()
            .tool(
                McpSchema.Tool
                    .builder()
                    .name(name)
                    .description(description)
                    .inputSchema(inputSchema)
                    .outputSchema(TestEnvelopeFactory.loadSchema())
                    .build(),
            )
            .callHandler { _, request -> invokeSafely(name, request, handler).toCallToolResult() }
            .build()

    /**
     * Catches Throwable rather than Exception, so checked and unchecked failures alike reach the
     * client as an error result instead of propagating into the server.
     */
    private fun invokeSafely(
        toolName: String,
        request: McpSchema.CallToolRequest,
        handler: (McpSchema.CallToolRequest) -> McpTestToolResult,
    ): McpTestToolResult =
        try {
            handler(request)
        } catch (error: Throwable) {
            // Fatal JVM errors are not turned into tool results.
            if (error is VirtualMachineError || error is ThreadDeath || error is LinkageError) {
                throw error
            }
            // The message falls back first to the exception's simple class name and then to a
            // fixed text. The tool name is recorded as the envelope's operation.
            val envelope =
                TestEnvelopeFactory.failureEnvelope(
                    operation = toolName,
                    message = error.message ?: error::class.simpleName ?: "MCP tool failed",
                )
            McpTestToolResult(
                text = envelope.text,
                isError = true,
                structuredContent = envelope.envelope.toStructuredContent(),
            )
        }

    /**
     * Copies the text, structured content and error flag unchanged from the handler's result.
     */
    private fun McpTestToolResult.toCallToolResult(): McpSchema.CallToolResult =
        McpSchema.CallToolResult
            .builder()
            .addTextContent(text)
            .structuredContent(structuredContent)
            .isError(isError)
            .build()
}
