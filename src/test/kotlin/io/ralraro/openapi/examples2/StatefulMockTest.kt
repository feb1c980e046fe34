/*
 * Starts the mock from the stateful ralraro.yaml in the test resources on a free local port and
 * drives it over HTTP with java.net.http. The first test takes one order through create, patch,
 * list and delete, then does the same to the seeded order 1 and probes an unknown id. The other
 * two tests each send one request with Prefer: respond-async to a freshly started mock. Each mock
 * is started through picocli with a host and port, awaited with checkReadiness before any request,
 * and closed in finally so the port is released even when an assertion fails.
 */
package io.ralraro.openapi.examples2

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.openapi.commands.StubRunnerProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The stateful mock of a config whose OpenAPI run options say stateful-mock, seeded from an
 * example, keeps what is posted, patched and deleted.
 */
class StatefulMockTest {
    private val config = File(javaClass.getResource("/openapi/stateful/ralraro.yaml")!!.toURI())
    /**
     * One client is shared by all tests.
     */
    private val http = HttpClient.newHttpClient()
    private val json = ObjectMapper()

    @Test
    fun `stateful mock serves seeded, created, patched and deleted orders and 404 for unknown ones`() {
        // Port 0 lets the OS pick a free port; the socket is closed at once so the mock can bind
        // to it.
        val port = ServerSocket(0).use { it.localPort }
        val mock = StubRunnerProvider(InsightsReportOptionsWithConfig()).createStubCommand(config.path)
        CommandLine(mock).execute("--host", "127.0.0.1", "--port", "$port")
        try {
            runBlocking { mock.checkReadiness() }

            // Returns the status with the parsed body; the body is null when Jackson cannot parse
            // it.
            fun send(method: String, path: String, body: String? = null): Pair<Int, JsonNode?> {
                // Content-Type is set on every request, and noBody is used when body is null, as
                // for GET and DELETE.
                val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).header("Content-Type", "application/json")
                    .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build()
                val response = http.send(request, HttpResponse.BodyHandlers.ofString())
                return response.statusCode() to runCatching { json.readTree(response.body()) }.getOrNull()
            }
            // The ids of all listed orders, in the order the mock returns them; !! fails the test
            // when the list body does not parse.
            fun ids() = send("GET", "/orders").second!!.map { it["id"].asText() }

            // Order 1 is seeded from an example, with item "book".
            assertEquals("book", send("GET", "/orders/1").second!!["item"].asText())

            val (created, order) = send("POST", "/orders", """{"item": "pen", "quantity": 2}""")
            assertEquals(201, created)
            // The id is taken from the created order, because the mock assigns it.
            val id = order!!["id"].asText()

            val (patched, patchedOrder) = send("PATCH", "/orders/$id", """{"quantity": 9}""")
            assertEquals(200, patched)
            // The patch sent only quantity, yet item is still "pen", so a patch keeps fields it
            // does not name.
            assertEquals("pen", patchedOrder!!["item"].asText())
            assertEquals(9, send("GET", "/orders/$id").second!!["quantity"].asInt())
            // The seeded order comes first in the list, then the created one.
            assertEquals(listOf("1", id), ids())

            assertEquals(204, send("DELETE", "/orders/$id").first)
            assertEquals(404, send("GET", "/orders/$id").first)
            assertEquals(listOf("1"), ids())

            // The seeded order is answered from the store too, once patched and once deleted.
            send("PATCH", "/orders/1", """{"quantity": 5}""")
            assertEquals(5, send("GET", "/orders/1").second!!["quantity"].asInt())
            assertEquals(204, send("DELETE", "/orders/1").first)
            assertEquals(404, send("GET", "/orders/1").first)

            // 999999 was neither seeded nor created, so GET, PATCH and DELETE all return 404.
            assertEquals(404, send("GET", "/orders/999999").first)
            assertEquals(404, send("PATCH", "/orders/999999", """{"quantity": 1}""").first)
            assertEquals(404, send("DELETE", "/orders/999999").first)
        } finally {
            mock.close()
        }
    }

    @Test
    fun `an accepted post keeps its content type and points its Link header to the monitor`() {
        val response = sendAccepted("POST", "/orders", """{"item": "pen", "quantity": 2}""")

        assertEquals(202, response.statusCode())
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(null))
        // The Link header has to point at a path containing /monitor/.
        assertTrue(response.headers().firstValue("Link").orElse("").contains("/monitor/"))
    }

    @Test
    fun `an accepted patch keeps its content type and points its Link header to the monitor`() {
        val response = sendAccepted("PATCH", "/orders/1", """{"quantity": 5}""")

        assertEquals(202, response.statusCode())
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(null))
        assertTrue(response.headers().firstValue("Link").orElse("").contains("/monitor/"))
    }

    /** Sends one request asking for an asynchronous (accepted) answer to a freshly started mock. */
    private fun sendAccepted(method: String, path: String, body: String): HttpResponse<String> {
        val port = ServerSocket(0).use { it.localPort }
        val mock = StubRunnerProvider(InsightsReportOptionsWithConfig()).createStubCommand(config.path)
        CommandLine(mock).execute("--host", "127.0.0.1", "--port", "$port")
        try {
            runBlocking { mock.checkReadiness() }

            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).header("Content-Type", "application/json")
                .header("Prefer", "respond-async").method(method, HttpRequest.BodyPublishers.ofString(body)).build()
            return http.send(request, HttpResponse.BodyHandlers.ofString())
        } finally {
            mock.close()
        }
    }
}
