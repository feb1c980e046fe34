/*
 * Turns each async mock event into a coverage update for the studio stream. onEvent builds a
 * DataRepresentation from the event and asks the ApiCoverageListener for its coverage id. It then
 * notifies the registered listeners and publishes a JSON AsyncMockServerEvent through the
 * EventPublisher under sessionId, tagged with mockKey. When the event carries a non-blank response
 * topic, a second update is reported for an operation found on that channel. close publishes an
 * END event the same way.
 */
package io.ralraro.studio.internal.core.studio.config.coverage

import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.config.SseService
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.AsyncMockServerEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AsyncMockSettings(
    private val mockKey: String,
    private val sessionStore: EventPublisher,
    private val idAssigner: ApiCoverageListener,
    private val sessionId: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf()
): AsyncMockListener, SseService {
    /**
     * Publishing runs on this IO scope, so send and close return before the EventPublisher has
     * handled the event.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json {
        encodeDefaults = true
    }

    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        listeners.add(listener)
    }

    override fun onEvent(event: AsyncMockEvent) {
        val rep = DataRepresentation.from(event)
        val coverageId = idAssigner.computeCoverage(rep)
        // The label falls back to the channel address when there is no operationId. A stub result
        // of MissingInSpec gives status MISSING_IN_SPEC and response "Failed"; any other result
        // gives COVERED, with the result's enum name as the response.
        val payload = AsyncMockServerEvent(
            coverageId = coverageId,
            label = event.channelDto.operationId ?: event.channelDto.channelAddress,
            target = event.channelDto.channelAddress,
            type = event.channelDto.action.value,
            status = if (event.stubResult == TestResult.MissingInSpec) {
                CoverageStatus.MISSING_IN_SPEC.value
            } else {
                CoverageStatus.COVERED.value
            },
            response = if (event.stubResult == TestResult.MissingInSpec) "Failed" else event.stubResult.name
        )

        // Listeners run synchronously on the calling thread before the publish coroutine is
        // launched, so a slow listener delays the stream update.
        listeners.forEach { it(MockData(event, event.stubResult), rep) }
        send(StudioEvent(mockKey, StreamEventType.DATA, json.encodeToString(payload)))

        // A reply on a response topic is also reported against the matching operation on that channel
        val topic = event.response?.topic?.takeIf { it.isNotBlank() }
        if (topic != null) {
            // A SEND operation on the topic is preferred, then any operation on that channel. If
            // neither is found, or the match is not an AsyncAPI representation, the method returns
            // without sending a reply update.
            val sendRep = (idAssigner
                .find {
                    matchesSendToChannel(topic, it)
                } ?: idAssigner.find {
                    matchesChannel(topic, it)
                }) as? DataRepresentation.AsyncApiDataRepresentation ?: return
            val replyCoverageId = idAssigner.computeCoverage(sendRep)
            val replyPayload = AsyncMockServerEvent(
                coverageId = replyCoverageId,
                label = sendRep.channel,
                target = sendRep.channel,
                type = sendRep.action,
                status = CoverageStatus.COVERED.value,
                response = "Success"
            )

            // Listeners receive the original event paired with the reply's representation, not the
            // one computed at the start of onEvent.
            listeners.forEach { it(MockData(event, event.stubResult), sendRep) }
            send(StudioEvent(mockKey, StreamEventType.DATA, json.encodeToString(replyPayload)))
        }
    }

    private fun matchesSendToChannel(channel: String, rep: DataRepresentation): Boolean {
        val r = rep as? DataRepresentation.AsyncApiDataRepresentation ?: return false
        return r.channel == channel && r.action == AsyncActionType.SEND.value
    }

    private fun matchesChannel(channel: String, rep: DataRepresentation): Boolean {
        val r = rep as? DataRepresentation.AsyncApiDataRepresentation ?: return false
        return r.channel == channel
    }

    override fun send(event: StudioEvent) {
        scope.launch { sessionStore.publish(sessionId, event) }
    }

    override fun close() {
        scope.launch { sessionStore.publish(sessionId, StudioEvent(mockKey, StreamEventType.END, "Mock stopped")) }
    }

    /**
     * Returns mockKey, the tag carried by every published event, rather than the sessionId used as
     * the publish key.
     */
    override fun getSessionId(): String {
        return mockKey
    }
}
