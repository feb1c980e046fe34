/*
 * Receives each mock server response, skips internal /_ralraro/ paths, and turns the rest into a
 * MockServerEvent through evaluate. It uses this streamer's own tracker and the coverage
 * calculator passed in. Registered listeners get the raw data and the representation first. The
 * event is then serialized to JSON and published to destination on an IO coroutine. close
 * publishes an END message the same way.
 */
package io.ralraro.studio.internal.core.studio.config.coverage

import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.studio.internal.core.studio.events.asynctest.soap.CoverageTracker
import io.ralraro.studio.internal.core.studio.config.SseService
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class MockEventStreamer(
    private val sessionId: String,
    private val broker: EventPublisher,
    private val coverageCalculator: ApiCoverageListener,
    private val destination: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf(),
) : MockEventListener, SseService {
    /**
     * There is one tracker per streamer, so the results that evaluate records build up across
     * every reported event of this session.
     */
    private val responseMatcher = CoverageTracker.mismatchTracker()
    /**
     * Publishing runs off the caller's thread, and launches are not awaited, so send and close
     * return before the publish finishes.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val json: Json = Json(builderAction = ::configureJson)

    override fun getSessionId(): String = sessionId

    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        listeners.add(listener)
    }

    override fun onRespond(data: MockEvent) {
        // Internal Ralraro endpoints are not reported
        if (data.request.path.orEmpty().startsWith("/_ralraro/")) return
        val (event, representation) = toEvent(data)
        // Listeners run one after another on the caller's thread before send. A listener that
        // throws stops the event from being published.
        listeners.forEach { it(MockData(data, data.stubResult), representation) }
        send(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(MockServerEvent.serializer(), event)))
    }

    fun toEvent(event: MockEvent): Pair<MockServerEvent, DataRepresentation> {
        val scenario = event.scenario
        val response = event.response

        // Scenario values win over request values. For example, an unmatched request with no
        // response takes its path and method from the request, and its status is 0.
        val representation = DataRepresentation.from(
            path = scenario?.path ?: event.request.path.orEmpty(),
            method = scenario?.method ?: event.request.method.orEmpty(),
            response = scenario?.status ?: response?.status ?: 0,
            requestContentType = scenario?.requestContentType,
            responseContentType = scenario?.responseContentType,
        )

        val (coverage, remark, matches, testQualifiers) = evaluate(
            event = event,
            scenario = scenario,
            response = response,
            representation = representation,
            tracker = responseMatcher,
            listener = coverageCalculator,
        )

        // MissingInSpec is reported as "Failed". Every other stubResult is sent by its enum name.
        val mockEvent = MockServerEvent(
            coverage = coverage,
            path = representation.path,
            method = representation.method,
            response = representation.response.toInt(),
            remark = remark,
            result = if (event.stubResult == TestResult.MissingInSpec) "Failed" else event.stubResult.name,
            requestContentType = scenario?.requestContentType,
            responseContentType = scenario?.responseContentType,
            matches = matches,
            testQualifiers = testQualifiers,
        )

        return mockEvent to representation
    }

    override fun send(event: StudioEvent) {
        scope.launch { broker.publish(destination, event) }
    }

    override fun close() {
        scope.launch {
            broker.publish(destination, StudioEvent(sessionId, StreamEventType.END, "Mock stopped"))
        }
    }

    /**
     * With encodeDefaults set, fields left at their default values are still written into the
     * streamed JSON.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.apply {
            encodeDefaults = true
        }
    }
}
