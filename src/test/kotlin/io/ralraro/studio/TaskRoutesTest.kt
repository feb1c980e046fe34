/*
 * Starts Studio on a free loopback port and drives the task routes of the local session. Two tasks
 * are registered directly on the session. A POST to /task/start must run the first one, and a
 * DELETE on /task/{id} must halt the second one and publish an END event on the change tracker. A
 * start with an unknown id must answer 500 with its message. The finally block shuts down the
 * Studio services and the server, so sessions and tasks do not carry over to other tests.
 */
package io.ralraro.studio

import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ralraro.studio.internal.core.studio.setupStudio
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.settings.StudioSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI

/** S13: a queued task of the browser's session is started or halted through /task. */
class TaskRoutesTest {
    @TempDir
    lateinit var workspace: File

    /**
     * Returns the connection without reading it; the request goes out when a caller reads
     * responseCode or a stream.
     */
    private fun call(method: String, url: String, body: String? = null): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000
            readTimeout = 5000
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // A body makes it a JSON request; without one nothing is written.
                outputStream.use { it.write(body.toByteArray()) }
            }
        }

    @Test
    fun `starts a queued task, halts another with an END event, and refuses unknown ids`() {
        // Asks the OS for a free port and releases it at once, so the server can bind to it.
        val port = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:$port"
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1") { setupStudio(workspace, StudioSettings, null) }.start()
        try {
            // Local mode: every request belongs to the one fixed session.
            val session = StudioServices.forSession("__LOCAL__")
            // Completed only by the body of task run-1, so awaiting it proves the start route
            // really ran the task.
            val ran = CompletableDeferred<Unit>()
            session.tasks().register("run-1") { ran.complete(Unit) }
            // run-2 does nothing when run; it exists only to be halted and removed.
            session.tasks().register("run-2") { }

            assertEquals(200, call("POST", "$base/task/start", """{"id":"run-1"}""").responseCode)
            // Fails after 5 seconds if the task never ran.
            runBlocking { withTimeout(5000) { ran.await() } }

            runBlocking(Dispatchers.Default) {
                // UNDISPATCHED starts collecting the changes at once, on this thread, so the
                // collector is already subscribed before the DELETE can emit the END event. After
                // it suspends it resumes on the Default pool while this thread is blocked in the
                // HTTP call.
                val end = async(start = CoroutineStart.UNDISPATCHED) {
                    // Waits for the first change whose value for the local session has the id
                    // run-2.
                    StudioServices.changeTracker().changes().first { it.valueFor("__LOCAL__")?.id == "run-2" }
                }
                assertEquals(200, call("DELETE", "$base/task/run-2?specPath=api.yaml").responseCode)
                val event = withTimeout(5000) { end.await() }.value
                assertEquals(StreamEventType.END, event.type)
                // Halting publishes an END event with this message.
                assertEquals("Execution halted by user", event.data)
            }
            // A halted task is removed from the session's registry.
            assertFalse(session.tasks().isRegistered("run-2"))

            val unknown = call("POST", "$base/task/start", """{"id":"missing"}""")
            // An unknown id is reported as a 500 with a message, not a 404.
            assertEquals(500, unknown.responseCode)
            assertTrue(unknown.errorStream.bufferedReader().readText().contains("No task with id missing found"))
        } finally {
            StudioServices.shutdown()
            server.stop(100, 100)
        }
    }
}
