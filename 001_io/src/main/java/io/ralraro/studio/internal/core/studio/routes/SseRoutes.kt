/*
 * Streams change events to a browser as Server-Sent Events on GET /sse. Each connection subscribes
 * to the change tracker's flow. It first replays any error stored in the application attributes
 * during the initial load, then writes only the events addressed to the caller's session. Writes
 * run on the IO dispatcher. Any write failure cancels the route's coroutine, which ends the
 * stream.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.application
import io.ktor.server.application.call
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.util.cio.ChannelWriteException
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.SessionSpecific
import io.ralraro.studio.internal.core.studio.getInitialLoadErrorKey
import io.ralraro.studio.internal.core.studio.services.studioServices
import io.ralraro.studio.internal.core.studio.sessionId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal fun Route.addSseRoute() {
    get("/sse") {
        // The response stays open as long as the collect below keeps running, so the stream lasts
        // until the flow ends or the coroutine is cancelled.
        call.respondTextWriter(ContentType.Text.EventStream, HttpStatusCode.OK) {
            studioServices().changeTracker().changes()
                .onStart {
                    // Replay any error recorded during the initial load to the new subscriber
                    val initialLoadError = this@get.application.attributes.getOrNull(getInitialLoadErrorKey())
                    // If no error is stored under the initial-load key, nothing is replayed and
                    // the subscriber sees only live changes.
                    if (initialLoadError != null) {
                        // The error is keyed to this call's session id, so it goes through the
                        // same per-session lookup below as tracked changes.
                        this.emit(SessionSpecific(call.sessionId, initialLoadError))
                    }
                }
                .takeWhile { this@get.isActive }
                .collect { event ->
                    if (call.sessionId.isEmpty()) return@collect

                    // A null result means this event carries nothing for the session, so it is
                    // skipped without writing.
                    val changeEvents = event.valueFor(call.sessionId) ?: return@collect

                    try {
                        withContext(Dispatchers.IO) {
                            write(changeEvents.toString())
                            flush()
                        }
                    } catch(e: Throwable) {
                        // These two types mean the client went away or the coroutine was
                        // cancelled, so they are logged as a normal close and not as an error.
                        if (e is CancellationException || e is ChannelWriteException) {
                            logger.debug("SSE stream closed")
                        } else {
                            logger.debug("Error writing to SSE stream:")
                            logger.debug(e)
                        }

                        // The route's coroutine is cancelled after any failure, so collection
                        // stops and no further writes are attempted on the broken channel.
                        this@get.cancel("SSE stream closed", e)
                    }
                }
        }
    }
}
