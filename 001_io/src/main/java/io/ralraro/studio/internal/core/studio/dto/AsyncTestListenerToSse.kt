/*
 * Turns async test results into studio events for one session and hands them to the publisher.
 * Each result yields one result event per operation in its exchange, plus a coverage-hit event the
 * first time an operation key appears. Suite completion yields an error event when no result
 * arrived, then an overall coverage percentage, then an end marker. Every event passes through an
 * unbounded channel drained by a single IO coroutine, so events are published in the order they
 * were emitted. The counter and the set of covered keys fill up during onTestResult and are read
 * in onTestSuiteComplete.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.async.api.AsyncTestListener
import io.ralraro.async.internal.metadata.TestExecutionMetadata
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AsyncTestListenerToSse(
    private val eventId: String,
    private val sseService: EventPublisher,
    private val sessionId: String,
    private val specPath: String,
    private val totalOperations: Int,
    private val hydrate: Boolean = false,
    private val onTest: (TestExecutionMetadata) -> Unit = {}
) : AsyncTestListener {
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private val pendingEvents = Channel<StudioEvent>(Channel.UNLIMITED)
    // Starts as soon as the listener is constructed and publishes each queued event in turn; the
    // loop only ends when pendingEvents is closed.
    private val publisherJob = coroutineScope.launch {
        for (event in pendingEvents) {
            sseService.publish(sessionId, event, specPath, hydrate)
        }
    }
    // Counts received results; onTestSuiteComplete uses it only to detect that no scenario ran.
    private val testCount = AtomicInteger(0)
    private val json = Json { encodeDefaults = true }
    // Distinct operation keys seen so far, in first-seen order; its size is the numerator of the
    // suite coverage.
    private val coveredOperations: MutableSet<String> = linkedSetOf()

    override fun onTestResult(metadata: TestExecutionMetadata) {
        testCount.incrementAndGet()
        onTest(metadata)
        val operationExchange: OperationExchange = metadata.scenario.scenario
        val result = if (metadata.asyncResult.isSuccess()) "success" else "failed"

        // The index is the operation's position within this exchange, so it restarts at 0 for
        // every result.
        operationExchange.operations.forEachIndexed { index, operation ->
            val action = operation.action.toString()
            // Fall back to the topic when the operation has no id
            val operationKey = operation.operationId.ifBlank { operation.topic }
            val channel = operation.topic
            val event = AsyncTestResultEvent(
                operationId = operationKey,
                coveragePercent = 100,
                channel = channel,
                action = action,
                coverageStatus = "Covered",
                result = result,
                index = index
            )
            emitEvent(
                StudioEvent(
                    id = eventId,
                    type = StreamEventType.DATA,
                    data = json.encodeToString(AsyncTestResultEvent.serializer(), event)
                )
            )

            // add returns false for a key already present, so two results touching the same
            // operation give two result events but only one coverage hit.
            if (coveredOperations.add(operationKey)) {
                val coverageEvent = CoverageHitEvent(
                    group = operationKey,
                    coverage = 100
                )
                emitEvent(
                    StudioEvent(
                        id = eventId,
                        type = StreamEventType.DATA,
                        data = json.encodeToString(CoverageHitEvent.serializer(), coverageEvent)
                    )
                )
            }
        }
    }

    override fun onTestSuiteComplete(metadata: List<TestExecutionMetadata>) {
        // Integer division truncates, so 3 of 4 gives 75 and 2 of 3 gives 66; a zero total reports
        // 0 rather than dividing.
        val percentage = if (totalOperations == 0) 0 else (coveredOperations.size * 100 / totalOperations)

        // The error does not stop the method, so the coverage and end events still follow it.
        if (testCount.get() == 0) {
            val error = PrerequisiteErrorEvent(
                error = "Async tests could not run",
                details = "No async scenarios were executed."
            )
            emitEvent(
                StudioEvent(
                    id = eventId,
                    type = StreamEventType.ERROR,
                    data = json.encodeToString(PrerequisiteErrorEvent.serializer(), error)
                )
            )
        }

        val coverage = CoverageEvent(coverage = percentage)
        emitEvent(
            StudioEvent(
                id = eventId,
                type = StreamEventType.DATA,
                data = json.encodeToString(CoverageEvent.serializer(), coverage)
            )
        )

        // END is emitted last, after the coverage event.
        emitEvent(
            StudioEvent(
                id = eventId,
                type = StreamEventType.END,
                data = "Tests complete"
            )
        )
    }

    // trySend on an unlimited channel does not suspend, and its result is not checked.
    private fun emitEvent(event: StudioEvent) {
        // Events are queued and published in order by one coroutine, so the caller does not wait on publishing.
        pendingEvents.trySend(event)
    }

}
