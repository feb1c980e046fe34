/*
 * Turns each request a SOAP mock answered into a coverage event on the session's Studio stream.
 * onRespond names the request by path and SOAPAction, scores it through evaluate with the mismatch
 * tracker and the coverage listener, and hands the raw mock data to the registered listeners. It
 * then serializes a SoapMockServerEvent and sends it. Publishing to destination goes through the
 * broker on a background IO coroutine, so neither onRespond nor close waits for delivery; close
 * sends an END event to the same destination.
 */
package io.ralraro.studio.internal.core.studio.services.config.coverage

import io.ralraro.core.BreadCrumb
import io.ralraro.core.getCaseInsensitive
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.studio.internal.core.studio.config.SseService
import io.ralraro.studio.internal.core.studio.config.coverage.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.config.coverage.evaluate
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.dto.mock.SoapMockServerEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.events.asynctest.soap.CoverageTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The SOAP counterpart of MockEventStreamer: each answered request is reported by endpoint path
 * (port) and SOAPAction, and handed to the listeners first.
 */
class SoapMockSettings(
    private val sessionId: String,
    private val broker: EventPublisher,
    private val coverageCalculator: ApiCoverageListener,
    private val destination: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf(),
) : MockEventListener, SseService {
    /**
     * One tracker per instance, passed to every evaluate call this mock makes.
     */
    private val responseMatcher = CoverageTracker.mismatchTracker()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * encodeDefaults makes fields left at their default values still appear in the JSON sent to
     * the browser.
     */
    private val json: Json = Json { encodeDefaults = true }

    override fun getSessionId(): String = sessionId

    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        listeners.add(listener)
    }

    override fun onRespond(data: MockEvent) {
        // Internal Ralraro endpoints are not reported
        if (data.request.path.orEmpty().startsWith("/_ralraro/")) return
        val scenario = data.scenario
        // The scenario's unescaped SOAPAction wins over the request header, which is looked up
        // case-insensitively. A header value of "/GetOrder", quotes included, is trimmed, unquoted
        // and stripped of its slash to GetOrder, and a missing or blank value becomes Unknown.
        val action = (scenario?.soapActionUnescaped
            ?: data.request.headers.getCaseInsensitive(BreadCrumb.SOAP_ACTION.value)?.value)
            ?.trim()?.removeSurrounding("\"")?.removePrefix("/")?.takeIf { it.isNotBlank() } ?: UNKNOWN
        // Without a matched scenario, the request's own path stands in as the port.
        val representation = DataRepresentation.SoapApiDataRepresentation(scenario?.path ?: data.request.path.orEmpty(), action)
        val (coverage, remark, matches, testQualifiers) = evaluate(
            event = data,
            scenario = scenario,
            response = data.response,
            representation = representation,
            tracker = responseMatcher,
            listener = coverageCalculator,
        )
        // MissingInSpec is shown as Failed; every other stub result keeps its enum name.
        val event = SoapMockServerEvent(
            coverage = coverage,
            port = representation.port,
            soapAction = representation.soapAction,
            remark = remark,
            result = if (data.stubResult == TestResult.MissingInSpec) "Failed" else data.stubResult.name,
            matches = matches,
            testQualifiers = testQualifiers,
        )
        // Listeners run synchronously on the calling thread before the event is queued for
        // sending.
        listeners.forEach { it(MockData(data, data.stubResult), representation) }
        send(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(SoapMockServerEvent.serializer(), event)))
    }

    override fun send(event: StudioEvent) {
        scope.launch { broker.publish(destination, event) }
    }

    override fun close() {
        scope.launch { broker.publish(destination, StudioEvent(sessionId, StreamEventType.END, "Mock stopped")) }
    }

    companion object {
        const val UNKNOWN = "Unknown"
    }
}
