/*
 * Runs the MCP server on a daemon thread joined to the test by pipes and drives it with hand-built
 * JSON-RPC messages. write puts one message per line into toServer, and send writes with a fresh
 * id, then reads filtered server output until the reply with that id arrives, dropping the rest.
 * Each test calls initialize first, which also sends the initialized notification, and then uses
 * call, which returns only the reply's result node. stop closes the input pipe, closes the server
 * and waits up to five seconds for its thread.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.SpecmaticMcpServer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.enterprise.exec.RalraroEnterpriseMcpToolProvider
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.jsonrpc.JsonRpcFilterStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The enterprise MCP tools served over JSON-RPC on stdio: a client pipes requests in and reads
 * one JSON line per answer; anything that is not JSON-RPC goes to the other stream.
 */
@Timeout(60)
class McpToolsServerTest {
    @TempDir
    lateinit var dir: File

    private val mapper = ObjectMapper()
    private val toServer = PipedOutputStream()
    /**
     * The 1 MiB pipe buffer lets the server write many replies before the test reads any, which
     * the twenty-request test needs; a PipedOutputStream writer blocks once the buffer is full.
     */
    private val fromServer = PipedInputStream(1 shl 20)
    private val otherOutput = ByteArrayOutputStream()
    private var nextId = 1

    /**
     * Server output passes through the JSON-RPC filter, so replies only ever sees protocol lines,
     * while everything else collects in otherOutput.
     */
    private val server = SpecmaticMcpServer(
        stdout = JsonRpcFilterStream(PipedOutputStream(fromServer), otherOutput),
        stdin = PipedInputStream(toServer),
        toolProviders = listOf(RalraroEnterpriseMcpToolProvider()),
    )
    /**
     * The daemon flag keeps a stuck server thread from holding the JVM open if the join in stop
     * times out.
     */
    private val serverThread = thread(isDaemon = true) { server.run() }
    private val replies = fromServer.bufferedReader()

    @AfterEach
    fun stop() {
        // Closing the pipe first ends the server's input before close and the bounded join.
        toServer.close()
        server.close()
        serverThread.join(TimeUnit.SECONDS.toMillis(5))
    }

    /**
     * Ids come from the one counter also used by tests that write requests themselves, so no two
     * messages share an id. A notification still uses up an id but sends none and returns null at
     * once. Replies with another id, or with none at all (read as -1), are read and dropped; if
     * the server closes its output, the read ends in an error instead of looping forever.
     */
    private fun send(method: String, params: Map<String, Any?>?, notification: Boolean = false): JsonNode? {
        val id = nextId++
        write(id.takeUnless { notification }, method, params)
        if (notification) return null
        while (true) {
            val reply = mapper.readTree(replies.readLine() ?: error("server closed its output"))
            if (reply.path("id").asInt(-1) == id) return reply
        }
    }

    /**
     * A null id or null params is left out of the message, so any message without an id goes out
     * as a notification.
     */
    private fun write(id: Int?, method: String, params: Map<String, Any?>?) {
        val message = buildMap {
            put("jsonrpc", "2.0")
            id?.let { put("id", it) }
            put("method", method)
            params?.let { put("params", it) }
        }
        // The trailing newline ends the message, because the server reads one JSON message per
        // line; flush pushes the message into the pipe at once.
        toServer.write((mapper.writeValueAsString(message) + "\n").toByteArray())
        toServer.flush()
    }

    /**
     * Returns the initialize reply and only then sends notifications/initialized, the handshake
     * order that comes before any tool call.
     */
    private fun initialize(): JsonNode = send(
        "initialize",
        mapOf("protocolVersion" to "2025-06-18", "capabilities" to emptyMap<String, Any>(), "clientInfo" to mapOf("name" to "test", "version" to "1")),
    )!!.also { send("notifications/initialized", null, notification = true) }

    private fun call(tool: String, arguments: Map<String, Any?>): JsonNode =
        send("tools/call", mapOf("name" to tool, "arguments" to arguments))!!.path("result")

    /**
     * Copies a resource specification into the temporary directory, so tools that write beside it,
     * such as example generation, write there.
     */
    private fun specification(name: String): File = File(dir, name).also { File("src/test/resources/enterprise/$name").copyTo(it, overwrite = true) }

    @Test
    fun `initialize and tools list answer on stdout as JSON-RPC`() {
        assertEquals("ralraro", initialize().at("/result/serverInfo/name").asText())
        val names = send("tools/list", emptyMap())!!.at("/result/tools").map { it["name"].asText() }
        assertEquals(
            listOf(
                "run_contract_test", "run_test_suite", "start_mock_server", "stop_mock_server", "list_mock_servers", "curl",
                "get_runtime_info", "check_license", "validate_config", "validate_all_examples", "lint_openapi_spec",
                "generate_config", "add_dependency_to_config", "generate_openapi_examples", "run_resiliency_tests",
            ).sorted(),
            names.sorted(),
        )
    }

    @Test
    fun `requests sent without waiting for each answer are all answered`() {
        initialize()
        // All twenty requests are written before any reply is read. The replies are compared as a
        // sorted list because they may come back in any order. For example, the ids run from 3 to
        // 22, since initialize took 1 and its notification used up 2.
        val ids = List(20) { nextId++ }.onEach { write(it, "tools/call", mapOf("name" to "list_mock_servers", "arguments" to emptyMap<String, Any>())) }
        assertEquals(ids, ids.map { mapper.readTree(replies.readLine() ?: error("server closed its output")).path("id").asInt() }.sorted())
    }

    @Test
    fun `check_license answers that no licence is there`() {
        initialize()
        val result = call("check_license", emptyMap())
        assertEquals("unavailable", result.at("/structuredContent/status").asText(), result.toString())
    }

    @Test
    fun `generate_config then validate_config then add_dependency_to_config, guarded by the config identity`() {
        initialize()
        val config = File(dir, "ralraro.yaml")
        val generated = call("generate_config", mapOf(
            "configPath" to config.path,
            "expectedConfigIdentity" to null,
            "systemUnderTest" to mapOf("specificationPath" to specification("products.yaml").path, "baseUrl" to "http://localhost:8080"),
        ))
        assertEquals("created", generated.at("/structuredContent/status").asText(), generated.toString())
        // The returned identity must equal ConfigFileIdentity.sha256 of the written file, which is
        // the value later calls pass back as expectedConfigIdentity.
        assertEquals(ConfigFileIdentity.sha256(config), generated.at("/structuredContent/configIdentity").asText())

        assertEquals("valid", call("validate_config", mapOf("configPath" to config.path)).at("/structuredContent/status").asText())
        // An unknown top-level key makes the file invalid; removing it again restores the valid
        // file before dependencies are added.
        config.appendText("x-unknown: true\n")
        val invalid = call("validate_config", mapOf("configPath" to config.path))
        assertEquals("invalid", invalid.at("/structuredContent/status").asText(), invalid.toString())
        config.writeText(config.readText().replace("x-unknown: true\n", ""))

        val stale = call("add_dependency_to_config", mapOf(
            "configPath" to config.path, "expectedConfigIdentity" to "0".repeat(64),
            "name" to "catalog", "specificationPath" to specification("catalog.yaml").path,
        ))
        assertTrue(stale["isError"].asBoolean(), stale.toString())

        // The identity is recomputed from the file as it stands now, so it matches. The relative
        // specificationPath is accepted, and the new service is then referenced under
        // components/services.
        val added = call("add_dependency_to_config", mapOf(
            "configPath" to config.path, "expectedConfigIdentity" to ConfigFileIdentity.sha256(config),
            "name" to "catalog", "specificationPath" to "catalog.yaml", "baseUrl" to "http://localhost:8091",
        ))
        assertEquals("added", added.at("/structuredContent/status").asText(), added.toString())
        assertTrue(config.readText().contains("#/components/services/catalog"))
    }

    @Test
    fun `curl sends the request and returns status, headers and body, and an unreachable host is an error`() {
        initialize()
        // Port 0 on the loopback address lets the system pick a free port. The handler echoes the
        // method, the X-Id header and the body, so the tool's outgoing request can be checked from
        // the response.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/echo") { exchange ->
            val reply = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Id")} ${exchange.requestBody.readBytes().decodeToString()}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain")
            exchange.sendResponseHeaders(201, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        http.start()
        try {
            val url = "http://127.0.0.1:${http.address.port}/echo"
            // The method is given in lower case, and the echoed POST shows that it was sent in
            // upper case.
            val result = call("curl", mapOf("url" to url, "method" to "post", "headers" to mapOf("X-Id" to "7"), "body" to "hi"))
            assertEquals(201, result.at("/structuredContent/status").asInt(), result.toString())
            assertEquals("POST 7 hi", result.at("/structuredContent/body").asText())
            // Header names are read back under lower-case keys.
            assertEquals("text/plain", result.at("/structuredContent/headers/content-type").asText())
        } finally {
            http.stop(0)
        }
        // localhost:1, with no server behind it, comes back flagged isError.
        assertTrue(call("curl", mapOf("url" to "localhost:1")).path("isError").asBoolean())
    }

    @Test
    fun `start_mock_server serves a specification until stop_mock_server, and list_mock_servers shows it meanwhile`() {
        initialize()
        // Without contractPaths, the start is refused.
        assertTrue(call("start_mock_server", mapOf("mockId" to "products")).path("isError").asBoolean())
        // The socket is opened only to learn a free port and is closed at once, so the mock can
        // bind that port.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val start = mapOf("mockId" to "products", "contractPaths" to listOf(specification("products.yaml").path), "port" to port)
        val started = call("start_mock_server", start)
        assertEquals("started", started.at("/structuredContent/status").asText(), started.toString())
        // Starting the same mockId again reports already_running instead of starting a second
        // server.
        assertEquals("already_running", call("start_mock_server", start).at("/structuredContent/status").asText())
        assertEquals(listOf("products"), call("list_mock_servers", emptyMap()).at("/structuredContent/mocks").map { it.at("/mock/mockId").asText() })
        // The curl tool reaches the mock on that port, which shows that the specification is being
        // served.
        assertEquals(200, call("curl", mapOf("url" to "http://127.0.0.1:$port/products/1")).at("/structuredContent/status").asInt())

        assertEquals("stopped", call("stop_mock_server", mapOf("mockId" to "products")).at("/structuredContent/status").asText())
        // Stopping twice is not an error; the second call reports not_running.
        assertEquals("not_running", call("stop_mock_server", mapOf("mockId" to "products")).at("/structuredContent/status").asText())
        assertEquals(0, call("list_mock_servers", emptyMap()).at("/structuredContent/mocks").size())
    }

    @Test
    fun `test runs, example validation and linting refuse without a licence`() {
        initialize()
        val config = File(dir, "ralraro.yaml").apply { writeText("version: 3\n") }
        // A --filter placed in additionalArgs is answered with a diagnostic that points to the
        // filter field.
        val misplacedFilter = call("run_contract_test", mapOf("configPath" to config.path, "additionalArgs" to listOf("--filter=x")))
        assertEquals("Pass the filter using the filter field, not additionalArgs.", misplacedFilter.at("/structuredContent/diagnostics/0").asText())
        listOf("run_contract_test", "run_test_suite", "validate_all_examples").forEach { tool ->
            val refused = call(tool, mapOf("configPath" to config.path))
            assertTrue(refused["isError"].asBoolean(), refused.toString())
            assertTrue(refused.at("/structuredContent/diagnostics/0").asText().startsWith("License preflight failed."), refused.toString())
        }
        val lint = call("lint_openapi_spec", mapOf("specPath" to specification("products.yaml").path))
        // Linting reports its licence refusal in the text content, not in structured diagnostics.
        assertTrue(lint["isError"].asBoolean() && lint.at("/content/0/text").asText().contains("licence"), lint.toString())
    }

    @Test
    fun `generate_openapi_examples writes an example for each response of the specification`() {
        initialize()
        val generated = call("generate_openapi_examples", mapOf("specPath" to specification("products.yaml").path))
        assertEquals("generated", generated.at("/structuredContent/status").asText(), generated.toString())
        // The first generated path lands in products_examples, beside the specification copied
        // into dir.
        val example = File(generated.at("/structuredContent/generatedPaths/0").asText())
        assertEquals(File(dir, "products_examples"), example.parentFile)
        // The example is JSON whose http-response.status holds 200.
        assertEquals(200, mapper.readTree(example).at("/http-response/status").asInt(), example.readText())
    }
}
