/*
 * Turns workflow test hook callbacks into JSON studio events and streams them to a named stream
 * through an EventPublisher, along with the output directory's canonical path. Test results,
 * per-workflow coverage and final coverage become DATA events, and the end of testing becomes an
 * END event. Raw records and context diagrams go to caller-supplied handlers instead. Every event
 * passes through publish, which chains coroutines on the given scope so writes follow call order
 * without blocking the caller.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.dto.CoverageEvent
import io.ralraro.studio.internal.core.studio.dto.CoverageHitEvent
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestResultEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class WorkflowEventPublisher(
    private val sourceName: String,
    private val outputDirectory: File,
    private val eventWriter: EventPublisher,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val streamName: String,
    private val recordHandler: (HookTestRecord) -> Unit = {},
    private val contextHandler: (String, String) -> Unit = { _, _ -> }
) : WorkFlowTestHook {

    // encodeDefaults keeps properties that still hold their default values in the JSON payload.
    private val json = Json { encodeDefaults = true }

    // The most recently queued write; each new write waits for it.
    private var lastPublish: Job? = null

    // END goes through the same asynchronous path and is written after earlier DATA
    // events.
    override fun onEnd() = publish(
        StudioEvent(sourceName, StreamEventType.END, "Tests complete")
    )

    override fun onExecute(testResultRecord: HookTestRecord) {
        // The handler runs synchronously before the event is queued, so if it throws, the
        // exception reaches the caller and no event is published.
        recordHandler(testResultRecord)

        val event = WorkflowTestResultEvent(
            workflow = testResultRecord.workflow,
            step = testResultRecord.step,
            coverage = if (testResultRecord.testResult == TestResult.NotCovered) {
                CoverageStatus.NOT_COVERED.value
            } else {
                CoverageStatus.COVERED.value
            },
            status = testResultRecord.testResult.name
        )

        publish(
            StudioEvent(
                sourceName,
                StreamEventType.DATA,
                json.encodeToString(WorkflowTestResultEvent.serializer(), event)
            )
        )
    }

    override fun onWorkflowCoverage(workflowId: String, coverage: Int) {
        val event = CoverageHitEvent(
            group = workflowId,
            coverage = coverage
        )

        publish(
            StudioEvent(
                sourceName,
                StreamEventType.DATA,
                json.encodeToString(CoverageHitEvent.serializer(), event)
            )
        )
    }

    override fun onFinalCoverage(coverage: Int) {
        val event = CoverageEvent(coverage = coverage)

        publish(
            StudioEvent(
                sourceName,
                StreamEventType.DATA,
                json.encodeToString(CoverageEvent.serializer(), event)
            )
        )
    }

    override fun onContextDiagrams(contextName: String, contextDiagrams: String) {
        // Diagrams are never published as events, and the default handler drops them.
        contextHandler(contextName, contextDiagrams)
    }

    // Each event gets its own coroutine, so this returns before the write happens. Each
    // coroutine waits for the previous one, so events are written in order. Publish errors
    // surface in the scope, not to the caller.
    @Synchronized
    private fun publish(event: StudioEvent) {
        // Reading and replacing lastPublish under the lock means two concurrent calls cannot both
        // chain onto the same job, which would lose their order.
        val previous = lastPublish
        lastPublish = scope.launch {
            // previous is null only for the first event published.
            previous?.join()
            // The canonical path is resolved inside the coroutine at write time, so any error it
            // raises surfaces in the scope along with publish errors.
            eventWriter.publish(streamName, event, outputDirectory.canonicalPath)
        }
    }
}
