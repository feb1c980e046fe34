/*
 * Runs a full Studio on loopback, and through its HTTP routes starts a mock of a spec as the
 * target and a Studio proxy in front of it. The first test records one call through the proxy. It
 * then mocks that call so the proxy replays the recorded body, unmocks it, and stops the proxy to
 * get a generated spec and examples. The other two tests check that starting the proxy again on
 * the same port succeeds, and that stop really closes the port. Every proxy start is followed by
 * polling /proxy/status, because the proxy reports running only some time after the start call
 * returns.
 */
package io.ralraro.studio

import io.ralraro.studio.StudioClient.call
import io.ralraro.studio.StudioClient.json
import io.ralraro.studio.StudioClient.withStudio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ConnectException
import java.net.Socket

/** S10: the Studio proxy records the calls to its target and answers a mocked call with its recorded response. */
class ProxyRoutesTest {
    /**
     * A new empty directory for each test; the spec and the files written on stop land under it.
     */
    @TempDir
    lateinit var workspace: File

    @Test
    fun `records calls, answers a mocked call from its recording until it is unmocked, and stop writes their specification`() {
        val spec = File(workspace, "petstore.yaml")
        // Copies a classpath resource into the workspace, so Studio reads the spec from disk like
        // any workspace file.
        spec.writeText(javaClass.getResource("/studio/validate/petstore.yaml")!!.readText())
        val targetPort = StudioClient.freePort()
        // Two separate free ports: one for the mock target and one for the proxy that forwards to
        // it.
        val proxyPort = StudioClient.freePort()
        withStudio(workspace) { base ->
            // The target is a mock of the spec: each call answers a new random pet.
            assertEquals(200, call("POST", "$base/mock/start", mapOf("specPath" to spec.path, "port" to targetPort)).first)
            // The proxy port is sent as a string, while the mock start above sends it as a number.
            val start = mapOf("host" to "127.0.0.1", "port" to "$proxyPort", "targetBaseURL" to "http://127.0.0.1:$targetPort")
            assertEquals(200, call("POST", "$base/proxy/start", start).first)
            val deadline = System.currentTimeMillis() + 10_000
            // Polls every 100 ms for up to 10 seconds. The loop does not fail on timeout itself;
            // the next proxy call would fail instead.
            while (json(call("GET", "$base/proxy/status").second)["running"].asText() != "true" && System.currentTimeMillis() < deadline) Thread.sleep(100)

            val proxied = "http://127.0.0.1:$proxyPort/pets/7"
            // Goes through the proxy, so the call is recorded and its body, a random pet from the
            // mock, is kept for comparison.
            val recorded = call("GET", proxied).second
            val exchange = mapOf("method" to "GET", "path" to "/pets/7", "response" to 200, "responseContentType" to "application/json")
            // Describes the recorded call by method, path, status and content type; exactly one
            // recorded exchange matches it.
            assertEquals(1, json(call("POST", "$base/proxy/data", exchange).second).size())

            assertEquals(200, call("POST", "$base/proxy/mock", exchange).first)
            // Mocked, the proxy answers from its recording, so two calls in a row return the same
            // body although the target would answer a new pet each time.
            assertEquals(recorded, call("GET", proxied).second)
            assertEquals(recorded, call("GET", proxied).second)
            assertEquals(200, call("POST", "$base/proxy/unmock", exchange).first)
            // Unmocked, the call reaches the target again, whose new random pet differs from the
            // recorded one.
            assertNotEquals(recorded, call("GET", proxied).second)

            // The same start request without targetBaseURL is rejected with 400 while the proxy is
            // still running.
            assertEquals(400, call("POST", "$base/proxy/start", start - "targetBaseURL").first)

            val stopped = json(call("POST", "$base/proxy/stop").second)
            assertEquals("true", stopped["generated"].asText())
            assertTrue(File(stopped["specPath"].asText()).readText().contains("/pets/7:"))
            // On stop the proxy writes a specification that contains the recorded /pets/7 path,
            // plus a first example file named 1.json.
            assertTrue(File(stopped["examplesPath"].asText(), "1.json").isFile)
        }
    }

    @Test
    fun `starting the proxy again on its own port restarts it`() {
        val proxyPort = StudioClient.freePort()
        withStudio(workspace) { base ->
            val start = mapOf("host" to "127.0.0.1", "port" to "$proxyPort", "targetBaseURL" to "http://127.0.0.1:${StudioClient.freePort()}")
            assertEquals(200, call("POST", "$base/proxy/start", start).first)
            val deadline = System.currentTimeMillis() + 10_000
            while (json(call("GET", "$base/proxy/status").second)["running"].asText() != "true" && System.currentTimeMillis() < deadline) Thread.sleep(100)

            // A second start with the same host and port succeeds with 200 while the first proxy
            // is still running.
            assertEquals(200, call("POST", "$base/proxy/start", start).first)
        }
    }

    @Test
    fun `stop stops the proxy, its status says not running and its port refuses connections`() {
        val proxyPort = StudioClient.freePort()
        withStudio(workspace) { base ->
            assertEquals(200, call("POST", "$base/proxy/start", mapOf("host" to "127.0.0.1", "port" to "$proxyPort", "targetBaseURL" to "http://127.0.0.1:${StudioClient.freePort()}")).first)
            val deadline = System.currentTimeMillis() + 10_000
            while (json(call("GET", "$base/proxy/status").second)["running"].asText() != "true" && System.currentTimeMillis() < deadline) Thread.sleep(100)

            assertEquals(200, call("POST", "$base/proxy/stop").first)
            assertEquals("false", json(call("GET", "$base/proxy/status").second)["running"].asText())
            // Once stopped, nothing listens on the proxy port, so a plain socket connect is
            // refused.
            assertThrows<ConnectException> { Socket("127.0.0.1", proxyPort).close() }
        }
    }
}
