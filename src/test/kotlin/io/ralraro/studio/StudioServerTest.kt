/*
 * Starts a StudioServer on a free loopback port and checks its status route, its redirect from /
 * to the UI page, and the SSE stream. The preload error passed to the constructor is replayed as
 * the first SSE event. The second test shows that the constructor itself throws when the port is
 * taken, before any server runs.
 */
package io.ralraro.studio

import io.ralraro.studio.internal.core.studio.StudioServer
import io.ralraro.studio.internal.settings.StudioSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket

/** S1: `ralraro studio` serves its status, its UI and the SSE change stream. */
class StudioServerTest {
    @TempDir
    lateinit var workspace: File

    @Test
    fun `serves status, the UI page and replays the preload error on the SSE stream`() {
        val port = StudioClient.freePort()
        val base = "http://127.0.0.1:$port"
        // The last constructor argument is the preload error text that the SSE stream replays to
        // each new client.
        StudioServer(workspace, StudioSettings, "127.0.0.1", port, "Could not load ralraro.yaml").use {
            val status = StudioClient.open("$base/status")
            assertEquals(200, status.responseCode)
            assertEquals("""{"status":"OK"}""", status.inputStream.bufferedReader().readText())

            val root = StudioClient.open("$base/")
            assertEquals(302, root.responseCode)
            // The redirect target is the relative path, compared exactly as sent.
            assertEquals("/_ralraro/studio", root.getHeaderField("Location"))

            val page = StudioClient.open("$base/_ralraro/studio")
            assertEquals(200, page.responseCode)
            assertTrue(page.inputStream.bufferedReader().readText().contains("<title>Ralraro Studio</title>"))

            val sse = StudioClient.open("$base/sse")
            assertEquals(200, sse.responseCode)
            assertTrue(sse.contentType.startsWith("text/event-stream"), sse.contentType)
            // Reads lines until the first blank one; in SSE a blank line ends an event, so this is
            // exactly the first event's fields.
            val event = sse.inputStream.bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
            assertEquals("event: error", event[0])
            assertEquals("id: INITIAL_LOAD_ERROR", event[1])
            assertTrue(event[2].startsWith("data: ") && event[2].contains("Could not load ralraro.yaml"), event[2])
            // The SSE response stays open, so the connection is closed explicitly instead of being
            // read to the end.
            sse.disconnect()
        }
    }

    @Test
    fun `a port in use is reported before the server starts`() {
        ServerSocket(0).use { busy ->
            val error = assertThrows<Exception> { StudioServer(workspace, StudioSettings, "127.0.0.1", busy.localPort, null) }
            assertEquals("Port ${busy.localPort} is already in use on host 127.0.0.1", error.message)
        }
    }
}
