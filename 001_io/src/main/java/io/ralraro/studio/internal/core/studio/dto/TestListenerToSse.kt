/*
 * Turns contract-test report callbacks into studio events and streams them to one session through
 * the publisher. Each callback encodes a DTO to JSON, wraps it in a StudioEvent tagged with
 * eventId, and queues it on a channel that a single coroutine drains, so events are published in
 * call order. Endpoint and actuator callbacks share endpointsSet, so onEndpointApis must run
 * before onActuatorApis for spec endpoints to be filtered out of the actuator lists. Test results
 * bump a counter that onEnd and getErrorIfAny hand to the prerequisite error reporter, and each
 * result is also sent to the data sink.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.utilities.Decision
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.asynctest.soap.CoverageTracker
import io.ralraro.studio.internal.core.studio.events.asynctest.soap.PrerequisiteErrorSource
import io.ralraro.studio.internal.core.studio.asynctest.DataConfig
import io.ralraro.studio.internal.core.studio.asynctest.PrerequisiteErrorReporter
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.asynctest.TestDataSink
import io.ralraro.test.API
import io.ralraro.test.ContractTest
import io.ralraro.test.TestSkipReason
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
import io.ralraro.test.reports.coverage.Endpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicInteger

class TestListenerToSse(
    private val eventId: String,
    private val specPath: String,
    private val sessionId: String,
    private val sseService: EventPublisher,
    private val detector: PrerequisiteErrorReporter,
    private val contractTestDumper: TestDataSink,
    private val hydrate: Boolean = false,
    private val excludedPaths: List<String> = emptyList(),
    private val fixtureExecutionCollector: DataConfig
) : PrerequisiteErrorSource, TestReportListener {
    /**
     * Scope on Dispatchers.IO that runs the consumer loop started in init.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Unlimited capacity means trySend neither suspends nor drops an event for lack of space, so
     * callbacks never wait on publishing.
     */
    private val eventChannel = Channel<StudioEvent>(Channel.UNLIMITED)

    init {
        // One consumer publishes events one after another, so a slow publish delays later events
        // but not the callbacks that queued them.
        coroutineScope.launch {
            for (event in eventChannel) {
                sseService.publish(sessionId, event, specPath, hydrate)
            }
        }
    }
    /**
     * Counts onTestResult calls; onEnd and getErrorIfAny pass it to the reporter as the number of
     * tests run.
     */
    private val testCount = AtomicInteger(0)
    private val json = Json { encodeDefaults = true }
    private var actuatorEnabled = false
    /**
     * Spec endpoints recorded by onEndpointApis, used to drop actuator APIs the spec already
     * declares.
     */
    private val endpointsSet: MutableSet<ApiDTO> = mutableSetOf()
    private val actuatorSet: MutableSet<API> = mutableSetOf()
    /**
     * Initialized with every spec endpoint in onEndpointApis and then asked for the remark of each
     * test result.
     */
    private val operationRemarkTracker: CoverageTracker = CoverageTracker.defaultTracker()

    override fun onActuator(enabled: Boolean) {
        this.actuatorEnabled = enabled
        emitEvent(StudioEvent(eventId, StreamEventType.DATA, json.encodeToString(ActuatorEvent(enabled = enabled))))
    }

    override fun onActuatorApis(apisNotExcluded: List<API>, apisExcluded: List<API>) {
        actuatorSet.addAll(apisNotExcluded + apisExcluded)
        // API equality compares method and path, so a spec GET /health hides an actuator GET
        // /health but not a POST /health.
        val endpointApis: Set<API> = endpointsSet.map { API(it.method, it.path) }.toSet()
        // Reported as missing: non-excluded actuator APIs absent from the spec whose path is not
        // in excludedPaths, e.g. an undeclared GET /health with an empty excludedPaths.
        val actuatorApisDTO = apisNotExcluded
            .mapNotNull { if (it !in endpointApis) EndpointDTO(it) else null }
            .filter { it.path !in excludedPaths }
        // Excluded actuator APIs that are not already known as spec endpoints
        val excludedActuatorApisDTO = apisExcluded
            .map { EndpointDTO(it) }
            .filter { dto -> endpointsSet.none { it.path == dto.path && it.method == dto.method } }
        emitEvent(
            StudioEvent(
                eventId, StreamEventType.DATA, json.encodeToString(ActuatorEndpointsEvent(missing = actuatorApisDTO, excluded = excludedActuatorApisDTO))
            )
        )
    }

    override fun onEndpointApis(endpointsNotExcluded: List<Endpoint>, endpointsExcluded: List<Endpoint>) {
        // Excluded endpoints also go to the tracker and endpointsSet, so they still hide matching
        // actuator APIs.
        val rawEndpoints = endpointsNotExcluded + endpointsExcluded
        operationRemarkTracker.initializeEndpoints(rawEndpoints)
        endpointsSet.addAll(rawEndpoints.map { ApiDTO(it) })
        val endpointsFound = EndpointEvent(
            endpoints = endpointsNotExcluded.map { EndpointDTO(it) }, excluded = endpointsExcluded.map { EndpointDTO(it) }
        )
        emitEvent(StudioEvent(eventId, StreamEventType.DATA, json.encodeToString(endpointsFound)))
    }

    /**
     * The path is converted to the same parameter style used in result events so clients can match
     * the group to those paths.
     */
    override fun onPathCoverageCalculated(path: String, pathCoverage: Int) {
        emitEvent(
            StudioEvent(eventId, StreamEventType.DATA, json.encodeToString(CoverageHitEvent(group = convertPathParameterStyle(path), coverage = pathCoverage)))
        )
    }

    override fun onGovernance(result: Result) {
        // Only recorded here; it surfaces through onEnd or getErrorIfAny.
        detector.recordGovernanceFailure(result)
    }

    override fun onTestDecision(decision: Decision<out ContractTest, Scenario>) {
        // Only skip decisions are emitted, and skips whose main reason is EXCLUDED are dropped;
        // tests that run are reported by onTestResult.
        if (decision !is Decision.Skip || decision.reasoning.mainReason == TestSkipReason.EXCLUDED) return

        val testDescription = DataRepresentation.from(convertPathParameterStyle(decision.context.path), decision.context.method, decision.context.status, decision.context.requestContentType, decision.context.responseContentType)
        val testDecision = TestDecisionEvent(dataRepresentation = testDescription, ruleViolationReport = decision.reasoning.toRuleViolationReport())

        emitEvent(StudioEvent(eventId, StreamEventType.DATA, json.encodeToString(testDecision)))
    }

    override fun onTestResult(result: TestExecutionResult) {
        // Counted before anything else so the total includes this result even if a later step
        // throws.
        testCount.incrementAndGet()
        // Each result is one exercised test with coverage fixed at 100.
        val resultsFound = TestResultEvent(
            coverage = 100,
            path = convertPathParameterStyle(result.scenario.path),
            method = result.scenario.method,
            response = result.scenario.status,
            remark = operationRemarkTracker.getResultStatus(result.testRecord),
            exercised = 1,
            result = effectiveResultRemark(result),
            requestContentType = result.scenario.requestContentType,
            responseContentType = result.scenario.responseContentType,
            matches = result.testRecord.matchesResponseIdentifiers,
            operationQualifiers = result.testRecord.operationQualifiers(),
            testQualifiers = result.testRecord.testQualifiers()
        )
        val openApiReferenceRepresentation = DataRepresentation.from(resultsFound)
        val testData = TestData(result)
        // The sink is called on the caller's thread before the event is queued.
        contractTestDumper.send(eventId, openApiReferenceRepresentation, testData, fixtureExecutionCollector)
        emitEvent(StudioEvent(eventId, StreamEventType.DATA, json.encodeToString(resultsFound)))
    }

    override fun onTestsComplete() {
        // No-op: Do nothing.
    }
    override fun onEnd() {
        // An error event is emitted only when the reporter returns one, and it is queued before
        // END so clients see it before the end marker.
        detector.toPrerequisiteErrorEvent(testCount.get())?.let { prerequisiteErrorEvent ->
            emitEvent(StudioEvent(eventId, StreamEventType.ERROR, json.encodeToString(prerequisiteErrorEvent)))
        }

        emitEvent(StudioEvent(eventId, StreamEventType.END, "Tests complete"))
    }

    override fun onCoverageCalculated(coverage: Int, absoluteCoverage: Int) {
        emitEvent(
            StudioEvent(
                eventId, StreamEventType.DATA, json.encodeToString(CoverageEvent(coverage = coverage))
            )
        )
    }

    override fun onExampleErrors(resultsBySpecFile: Map<String, Result>) {
        // A null event means there were no example errors, and nothing is emitted.
        val event = PrerequisiteErrorEvent.fromTestExampleErrors(resultsBySpecFile) ?: return
        emitEvent(StudioEvent(eventId, StreamEventType.DATA, json.encodeToString(event)))
    }

    /**
     * Publishing is fire-and-forget. The caller returns before publish runs, and events are
     * published one at a time on Dispatchers.IO in the order of the calls.
     */
    private fun emitEvent(event: StudioEvent) {
        eventChannel.trySend(event)
    }

    /**
     * Same computation as onEnd but with the count so far, so an earlier call reflects only the
     * results received up to then.
     */
    override fun getErrorIfAny(): PrerequisiteErrorEvent? = detector.toPrerequisiteErrorEvent(testCount.get())

    private fun effectiveResultRemark(result: TestExecutionResult): String {
        // WIP takes precedence over the recorded outcome, so a failed WIP test reports "WIP".
        return if (result.testRecord.isWip()) "WIP" else result.testRecord.result.name
    }
}
