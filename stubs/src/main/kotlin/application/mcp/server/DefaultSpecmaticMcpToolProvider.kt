// Stand-in for the missing shared library: application.mcp.server.DefaultSpecmaticMcpToolProvider (written from its callers).
package application.mcp.server

import application.TestCommand
import application.mcp.server.tools.captureStandardStreams
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import picocli.CommandLine
import java.io.File

/** The core MCP tools: resiliency tests of a service against its OpenAPI specification. */
class DefaultSpecmaticMcpToolProvider : McpToolProvider {
    /** Runs the contract tests of an OpenAPI specification with generated (resiliency) tests on, and returns the outcome. */
    val resiliencyTestTool: McpServerFeatures.SyncToolSpecification =
        McpServerFeatures.SyncToolSpecification.builder()
            .tool(
                McpSchema.Tool.builder()
                    .name("run_resiliency_tests")
                    .description(
                        "Run contract and resiliency tests (generated valid and invalid requests) from an OpenAPI specification " +
                            "against a running service, and report the results."
                    )
                    .inputSchema(
                        toolSchema(
                            properties = mapOf(
                                "specPath" to stringProperty("Path to the OpenAPI specification visible to the MCP server process."),
                                "testBaseUrl" to stringProperty("Base URL of the service under test, e.g. http://localhost:8080"),
                                "filter" to stringProperty("Optional filter expression selecting the operations to test."),
                            ),
                            required = listOf("specPath", "testBaseUrl"),
                        )
                    )
                    .build()
            )
            .callHandler { _, request -> runResiliencyTests(request.arguments().orEmpty()) }
            .build()

    override fun tools(): List<McpServerFeatures.SyncToolSpecification> = listOf(resiliencyTestTool)

    private fun runResiliencyTests(arguments: Map<String, Any?>): McpSchema.CallToolResult {
        val specPath = arguments["specPath"] as? String
        val baseUrl = arguments["testBaseUrl"] as? String
        if (specPath.isNullOrBlank() || baseUrl.isNullOrBlank()) return error("specPath and testBaseUrl are required")
        if (!File(specPath).isFile) return error("Specification $specPath does not exist")

        val args = buildList {
            add(File(specPath).canonicalPath)
            add("--testBaseURL=$baseUrl")
            add("--generative")
            (arguments["filter"] as? String)?.takeIf { it.isNotBlank() }?.let { add("--filter=$it") }
        }
        val (exitCode, stdout, stderr) = captureStandardStreams { CommandLine(TestCommand()).execute(*args.toTypedArray()) }
        val output = listOf(stdout.trim(), stderr.trim()).filter { it.isNotBlank() }.joinToString("\n")
        val structured = mapOf("exitCode" to exitCode, "passed" to (exitCode == 0), "output" to output)
        return McpSchema.CallToolResult.builder()
            .addTextContent(output.ifBlank { "Tests finished with exit code $exitCode" })
            .structuredContent(structured)
            .isError(false)
            .build()
    }

    private fun error(message: String): McpSchema.CallToolResult =
        McpSchema.CallToolResult.builder().addTextContent(message).isError(true).build()
}
