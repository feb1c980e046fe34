/*
 * Checks the live proxy. ProxyMockServers starts a mock of each consumed spec behind a proxy that
 * forwards to it, while LiveProxyRunner rejects a config with no proxy section. The first test
 * reserves two free ports: one for the proxy, and one that the proxy's targetUrl points at for the
 * mock.
 */
package io.ralraro.studio

import io.ralraro.core.ProxyConfig
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.runner.LiveProxyRunner
import io.ralraro.studio.internal.runner.proxy.ProxyMockServers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI

/** `ralraro proxy --live`: the proxy of the config forwards to mocks of the specifications it consumes. */
class LiveProxyTest {
    @TempDir
    lateinit var workspace: File

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed again before the servers
     * bind that port.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun get(url: String): Pair<Int, String> =
        (URI(url).toURL().openConnection() as HttpURLConnection).let { it.responseCode to it.inputStream.bufferedReader().readText() }

    @Test
    fun `the proxy answers from the mock of a consumed spec and its examples, also after a reload`() {
        val spec = File(javaClass.getResource("/studio/hello.yaml")!!.toURI())
        val (proxyPort, mockPort) = freePort() to freePort()
        val config = RalraroConfig(proxy = ProxyConfig(port = proxyPort, targetUrl = "http://127.0.0.1:$mockPort", consumes = listOf(spec.path), outputDirectory = workspace.path))

        ProxyMockServers(config, "127.0.0.1").use { servers ->
            servers.start()
            // The answer hi there comes from the spec's example, served by the mock behind the
            // proxy.
            assertEquals(200 to "hi there", get("http://127.0.0.1:$proxyPort/hello"))
            // After a reload, the same request must still be answered the same way.
            servers.reload()
            assertEquals(200 to "hi there", get("http://127.0.0.1:$proxyPort/hello"))
        }
    }

    @Test
    fun `a config without a proxy section exits 1`() {
        val configFile = workspace.resolve("ralraro.yaml").apply { writeText("version: 2\n") }
        val runner = LiveProxyRunner().apply { configPath = configFile.path; host = "127.0.0.1" }
        // A config of just version 2 has no proxy section, so call returns exit code 1.
        assertEquals(1, runner.call())
    }
}
