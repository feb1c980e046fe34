/*
 * Starts a loopback HTTP server that returns one JSON pet. It then launches the program's proxy
 * command in a child JVM on the same classpath, pointed at that server. The test waits for the
 * proxy's port, sends one request through it, and stops the process before reading the recording
 * directory. The child's output and errors go to a log file, which becomes the failure message.
 */
package io.ralraro.enterprise.exec

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.TimeUnit

/** `ralraro proxy` in a new JVM records what it forwards, and writes a specification of it when stopped. */
class RecordingProxyTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the proxy forwards a call to the target, records it as an example and writes a specification on stop`() {
        val target = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        target.createContext("/pets/1") { exchange ->
            val body = """{"id": 1, "name": "Rex"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        target.start()
        // The port is picked and released here so the child process can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val recordings = File(dir, "recordings")
        val log = File(dir, "proxy.log")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val proxy = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), RalraroEnterprise::class.java.name,
            "proxy", "--target", "http://127.0.0.1:${target.address.port}", "--host", "127.0.0.1", "--port", "$port", recordings.path
        ).redirectErrorStream(true).redirectOutput(log).start()
        try {
            val deadline = System.currentTimeMillis() + 60_000
            // Tries to connect every 100 ms until the proxy listens; the check fails with the log
            // text if the process dies or 60 seconds pass.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(proxy.isAlive && System.currentTimeMillis() < deadline) { log.readText() }
                Thread.sleep(100)
            }
            val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/pets/1")).build(), HttpResponse.BodyHandlers.ofString())
            assertEquals(200, response.statusCode())
            assertEquals("Rex", ObjectMapper().readTree(response.body())["name"].asText())
        } finally {
            // SIGTERM, as Ctrl+C: the proxy writes the specification on its way out.
            proxy.destroy()
            // The wait is bounded, so a child that does not exit cannot hang the test; the
            // recordings are read only after this point.
            proxy.waitFor(30, TimeUnit.SECONDS)
            target.stop(0)
        }
        // The example is where a mock of the specification looks for it, without the proxy's own Host.
        val request = ObjectMapper().readTree(File(recordings, "proxy_generated_examples/1.json"))["http-request"]
        assertEquals("/pets/1", request["path"].asText())
        // No header name, in any letter case, may be Host.
        assertTrue(request["headers"].fieldNames().asSequence().none { it.equals("Host", ignoreCase = true) })
        val spec = File(recordings, "proxy_generated.yaml")
        // The spec must exist and contain the recorded path as a key; the log is the failure
        // message.
        assertTrue(spec.isFile && spec.readText().contains("/pets/1:"), log.readText())
    }
}
