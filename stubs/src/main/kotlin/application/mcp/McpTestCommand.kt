// Stand-in for the missing shared library: application.mcp.McpTestCommand (written from its callers).
package application.mcp

import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.client.McpClient
import io.modelcontextprotocol.client.McpSyncClient
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport
import io.modelcontextprotocol.client.transport.ServerParameters
import io.modelcontextprotocol.client.transport.StdioClientTransport
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper
import io.modelcontextprotocol.spec.McpSchema
import picocli.CommandLine
import java.net.URI
import java.time.Duration
import java.util.concurrent.Callable

/**
 * Contract tests of an MCP server: lists its tools and, for each, calls it with arguments generated from its input
 * schema (expecting a result that is not an error) and, when it has required arguments, with none of them
 * (expecting an error). The server is reached over streamable HTTP (--url) or started as a stdio process.
 */
@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract tests against an MCP server, generated from its tool schemas"],
)
class McpTestCommand : Callable<Int> {
    @CommandLine.Option(names = ["--url"], description = ["Streamable HTTP endpoint of the MCP server, e.g. http://localhost:8080/mcp"])
    var url: String? = null

    @CommandLine.Parameters(arity = "0..*", paramLabel = "<command>", description = ["Command (and its arguments) that starts a stdio MCP server"])
    var command: List<String> = emptyList()

    @CommandLine.Option(names = ["--timeout"], defaultValue = "30", description = ["Seconds to wait for each response (default: 30)"])
    var timeoutSeconds: Long = 30

    @CommandLine.Option(names = ["--tool"], description = ["Test only these tools"])
    var tools: List<String> = emptyList()

    @CommandLine.Option(names = ["--skip-negative"], description = ["Do not send calls with the required arguments missing"])
    var skipNegative: Boolean = false

    override fun call(): Int {
        if (url == null && command.isEmpty()) {
            System.err.println("Give --url of the MCP server, or the command that starts it")
            return 2
        }
        val client = try {
            connect()
        } catch (e: Exception) {
            System.err.println("Could not connect to the MCP server: ${e.message}")
            return 1
        }
        return client.use { runTests(it) }
    }

    private fun connect(): McpSyncClient {
        val mapper = JacksonMcpJsonMapper(ObjectMapper())
        val transport = url?.let { endpoint ->
            val uri = URI(endpoint)
            val base = URI(uri.scheme, null, uri.host, uri.port, null, null, null).toString()
            HttpClientStreamableHttpTransport.builder(base).endpoint(uri.rawPath.ifEmpty { "/mcp" }).build()
        } ?: StdioClientTransport(ServerParameters.builder(command.first()).args(command.drop(1)).build(), mapper)
        return McpClient.sync(transport)
            .requestTimeout(Duration.ofSeconds(timeoutSeconds))
            .clientInfo(McpSchema.Implementation("ralraro-mcp-test", application.VersionProvider().getVersion().first()))
            .build()
            .also { it.initialize() }
    }

    private fun runTests(client: McpSyncClient): Int {
        val available = client.listTools().tools()
        val selected = if (tools.isEmpty()) available else available.filter { it.name() in tools }
        println("MCP server offers ${available.size} tool(s); testing ${selected.size}")

        var passed = 0
        var failed = 0
        fun record(name: String, ok: Boolean, detail: String) {
            if (ok) passed++ else failed++
            println("  ${if (ok) "PASSED" else "FAILED"}  $name${if (detail.isBlank()) "" else ": $detail"}")
        }

        selected.forEach { tool ->
            val schema = tool.inputSchema()
            val arguments = McpArgumentGenerator.argumentsFor(schema)
            val positive = call(client, tool.name(), arguments)
            record("${tool.name()} with generated arguments", positive.first == Outcome.RESULT, positive.second)

            val required = schema?.required().orEmpty()
            if (!skipNegative && required.isNotEmpty()) {
                val negative = call(client, tool.name(), emptyMap())
                record("${tool.name()} without required ${required.joinToString()}", negative.first != Outcome.RESULT, negative.second)
            }
        }

        println()
        println("Tests run: ${passed + failed}, Successes: $passed, Failures: $failed")
        return if (failed == 0) 0 else 1
    }

    private enum class Outcome { RESULT, TOOL_ERROR, PROTOCOL_ERROR }

    private fun call(client: McpSyncClient, tool: String, arguments: Map<String, Any?>): Pair<Outcome, String> =
        try {
            val result = client.callTool(McpSchema.CallToolRequest(tool, arguments))
            val text = result.content().orEmpty().filterIsInstance<McpSchema.TextContent>().joinToString(" ") { it.text() }.take(200)
            if (result.isError() == true) Outcome.TOOL_ERROR to text else Outcome.RESULT to ""
        } catch (e: Exception) {
            Outcome.PROTOCOL_ERROR to (e.message ?: e.javaClass.simpleName)
        }
}

/** Arguments that satisfy a tool's JSON input schema: its required properties, each with a value of its type. */
internal object McpArgumentGenerator {
    fun argumentsFor(schema: McpSchema.JsonSchema?): Map<String, Any?> {
        if (schema == null) return emptyMap()
        return objectValue(schema.properties().orEmpty(), schema.required().orEmpty())
    }

    private fun objectValue(properties: Map<String, Any?>, required: List<String>): Map<String, Any?> =
        properties.filterKeys { it in required }.mapValues { (_, property) -> valueFor(property) }

    @Suppress("UNCHECKED_CAST")
    fun valueFor(schema: Any?): Any? {
        val map = schema as? Map<String, Any?> ?: return "test"
        (map["const"])?.let { return it }
        (map["enum"] as? List<Any?>)?.firstOrNull()?.let { return it }
        (map["default"])?.let { return it }
        val type = when (val t = map["type"]) {
            is List<*> -> t.firstOrNull { it != "null" } as? String
            else -> t as? String
        }
        return when (type) {
            "integer" -> (map["minimum"] as? Number)?.toLong() ?: 1L
            "number" -> (map["minimum"] as? Number)?.toDouble() ?: 1.0
            "boolean" -> true
            "array" -> listOf(valueFor(map["items"]))
            "object" -> objectValue(map["properties"] as? Map<String, Any?> ?: emptyMap(), map["required"] as? List<String> ?: emptyList())
            "null" -> null
            else -> stringValue(map)
        }
    }

    private fun stringValue(map: Map<String, Any?>): String {
        val minLength = (map["minLength"] as? Number)?.toInt() ?: 0
        val value = when (map["format"]) {
            "uri", "url" -> "http://localhost:9000"
            "email" -> "test@example.com"
            "date" -> "2024-01-01"
            "date-time" -> "2024-01-01T00:00:00Z"
            "uuid" -> "00000000-0000-0000-0000-000000000000"
            else -> "test"
        }
        return value.padEnd(minLength, 'x')
    }
}
