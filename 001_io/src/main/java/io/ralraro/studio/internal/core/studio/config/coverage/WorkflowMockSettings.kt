/*
 * Reports workflow mock activity to the studio stream. onEvent maps each workflow step to an
 * ArazzoApiDataRepresentation, gets its coverage id from the ApiCoverageListener, notifies
 * listeners and publishes a JSON ArazzoMockServerEvent. onDiagram stores a flow's diagram in the
 * TempFileStore under mockKey before publishing it. All publishing goes through the EventPublisher
 * under sessionId on a background IO scope, and close ends the stream with an END event.
 */
package io.ralraro.studio.internal.core.studio.config.coverage

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.config.SseService
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.mock.ArazzoMockDiagramEvent
import io.ralraro.studio.internal.core.studio.dto.mock.ArazzoMockServerEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WorkflowMockSettings(
    private val mockKey: String,
    private val sessionStore: EventPublisher,
    private val diagramRegistry: TempFileStore,
    private val idAssigner: ApiCoverageListener,
    private val sessionId: String,
    private val listeners: MutableList<(MockData, DataRepresentation) -> Unit> = mutableListOf()
): WorkFlowMockHook, SseService {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json {
        encodeDefaults = true
    }

    fun addListener(listener: (MockData, DataRepresentation) -> Unit) {
        listeners.add(listener)
    }

    override fun onEvent(event: WorkflowMockEvent) {
        val representation = DataRepresentation.ArazzoApiDataRepresentation(event.workflow, event.step)
        val coverageId = idAssigner.computeCoverage(representation)
        // MissingInSpec becomes remark MISSING_IN_SPEC and result "Failed"; any other stub result
        // gives remark COVERED, with its enum name as the result.
        val payload = ArazzoMockServerEvent(
            coverage = coverageId,
            workflow = event.workflow,
            step = event.step,
            remark = if (event.stubResult == TestResult.MissingInSpec) {
                CoverageStatus.MISSING_IN_SPEC.value
            } else {
                CoverageStatus.COVERED.value
            },
            result = if (event.stubResult == TestResult.MissingInSpec) "Failed" else event.stubResult.name
        )

        // Listeners are called synchronously before publishing is launched, so a slow listener
        // delays the stream update.
        listeners.forEach { it(MockData(event, event.stubResult), representation) }
        send(StudioEvent(mockKey, StreamEventType.DATA, json.encodeToString(payload)))
    }

    override fun onDiagram(flowName: String, diagram: String) {
        // The diagram is written under mockKey and flowName with an identity lambda. The same text
        // is then sent on the stream, so open streams receive it without reading the store.
        diagramRegistry.writeEntry(mockKey, flowName, diagram, { it })

        val payload = ArazzoMockDiagramEvent(name = flowName, diagram = diagram)
        send(StudioEvent(mockKey, StreamEventType.DATA, json.encodeToString(payload)))
    }

    override fun send(event: StudioEvent) {
        // Each event is published in its own coroutine on the IO dispatcher, so this method
        // returns without waiting for the publish to finish.
        scope.launch { sessionStore.publish(sessionId, event) }
    }

    override fun close() {
        scope.launch { sessionStore.publish(sessionId, StudioEvent(mockKey, StreamEventType.END, "Mock stopped")) }
    }

    override fun getSessionId(): String {
        return mockKey
    }
}
