/*
 * Turns SOAP contract-test callbacks into serialized StudioEvents for one session. It forwards
 * them to an EventPublisher through an unbounded channel that a single IO coroutine drains, so
 * events reach the sink in the order they were queued. onEndpointApis fills a shared set of known
 * operations that onActuatorApis later filters its reports against, and a coverage tracker seeded
 * with those endpoints labels each test result. Each test result also bumps a counter and goes to
 * the TestDataSink. onEnd and getErrorIfAny pass that counter to the PrerequisiteErrorReporter,
 * and onEnd queues any resulting error ahead of the END event.
 */
package io.ralraro.studio.internal.core.studio.events.asynctest.soap

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.getCaseInsensitive
import io.ralraro.core.utilities.Decision
import io.ralraro.studio.internal.core.studio.asynctest.DataConfig
import io.ralraro.studio.internal.core.studio.asynctest.PrerequisiteErrorReporter
import io.ralraro.studio.internal.core.studio.asynctest.TestDataSink
import io.ralraro.studio.internal.core.studio.dto.ActuatorEvent
import io.ralraro.studio.internal.core.studio.dto.CoverageEvent
import io.ralraro.studio.internal.core.studio.dto.CoverageHitEvent
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.PrerequisiteErrorEvent
import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.soap.SoapActuatorEndpoint
import io.ralraro.studio.internal.core.studio.dto.soap.SoapEndpointEvent
import io.ralraro.studio.internal.core.studio.dto.soap.SoapTestDecisionEvent
import io.ralraro.studio.internal.core.studio.dto.soap.SoapTestResult
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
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
import kotlinx.serialization.json.JsonBuilder
import java.util.concurrent.atomic.AtomicInteger

class StudioTestReportListener(
    private val sessionId: String,
    private val specId: String,
    private val workspaceId: String,
    private val eventSink: EventPublisher,
    private val prerequisiteChecker: PrerequisiteErrorReporter,
    private val testDataRecorder: TestDataSink,
    private val dataRecordingEnabled: Boolean = false,
    private val dataConfig: DataConfig,
) : PrerequisiteErrorSource,
    TestReportListener {
    /**
     * The only coroutine launched in this scope is the channel drain in init.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * With unlimited capacity, trySend never fails for lack of room, so a slow sink does not cause
     * events to be dropped.
     */
    private val events = Channel<StudioEvent>(Channel.UNLIMITED)

    /**
     * This block must stay below the events declaration, because Kotlin runs property initializers
     * and init blocks in source order. Moved above it, the loop would read an uninitialized
     * channel. Events are published one at a time, which keeps their order.
     */
    init {
        scope.launch {
            for (event in events) {
                eventSink.publish(workspaceId, event, specId, dataRecordingEnabled)
            }
        }
    }

    private val resultCount = AtomicInteger(0)
    private val json: Json = Json { configureJson(this) }
    private var actuatorEnabled = false
    private val knownOperations = mutableSetOf<SoapOperationDTO>()
    private val apiPaths = mutableSetOf<String>()

    private val resultLabeler = CoverageTracker.defaultTracker()

    override fun onActuator(enabled: Boolean) {
        actuatorEnabled = enabled
        publish(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(ActuatorEvent(enabled = enabled))))
    }

    override fun onActuatorApis(
        apisNotExcluded: List<API>,
        apisExcluded: List<API>,
    ) {
        // Both lists use the same parameter style as the ports stored by onEndpointApis, so the
        // membership checks below compare like with like.
        val notExcluded = apisNotExcluded.map { it.path }.map { convertPathParameterStyle(it) }
        val excluded = apisExcluded.map { it.path }.map { convertPathParameterStyle(it) }

        apiPaths.addAll(notExcluded + excluded)

        // Any path already known as a port is left out of both lists, so the output depends on
        // whether onEndpointApis ran first. Example: with known port /calc, a non-excluded /calc
        // is dropped, and /orders becomes a missing API with an UNKNOWN action.
        val seen = knownOperations.map { it.port }.toSet()
        val missingApis = notExcluded.filterNot { it in seen }.map { SoapOperationDTO(it, UNKNOWN) }
        val excludedApis =
            excluded.map { SoapOperationDTO(it, UNKNOWN) }.filterNot { op ->
                knownOperations.any { it.port == op.port }
            }

        val event = SoapActuatorEndpoint(missingApis = missingApis, excludedApis = excludedApis)
        publish(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(event)))
    }

    override fun onCoverageCalculated(
        coverage: Int,
        absoluteCoverage: Int,
    ) {
        // Only the relative coverage is sent; absoluteCoverage is not put into the event.
        val event = CoverageEvent(coverage = coverage)
        publish(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(event)))
    }

    override fun onEndpointApis(
        endpointsNotExcluded: List<Endpoint>,
        endpointsExcluded: List<Endpoint>,
    ) {
        val available = endpointsNotExcluded.map { SoapOperationDTO(convertPathParameterStyle(it.path), it.soapAction.normalizeSoapAction()) }
        val excludedOps = endpointsExcluded.map { SoapOperationDTO(convertPathParameterStyle(it.path), it.soapAction.normalizeSoapAction()) }

        // Seeds the tracker that onTestResult queries for each result's remark, and excluded
        // endpoints are included.
        resultLabeler.initializeEndpoints((endpointsNotExcluded + endpointsExcluded))

        // This is computed before the set is updated, so only excluded operations not already
        // known count as missing. Repeating a call with the same endpoints then reports none, as
        // far as SoapOperationDTO equality matches them.
        val missing = excludedOps.filter { it !in knownOperations }

        knownOperations.addAll(available + excludedOps)

        val event = SoapEndpointEvent(available = available, missingOperations = missing)
        publish(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(event)))
    }

    override fun onPathCoverageCalculated(
        path: String,
        pathCoverage: Int,
    ) {
        // The path is converted to the same style as the ports so that hits can be matched to
        // them.
        val endpoint = CoverageHitEvent(group = convertPathParameterStyle(path), coverage = pathCoverage)
        publish(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(endpoint)))
    }

    /**
     * Nothing is published here. The result is stored in the reporter, whose
     * toPrerequisiteErrorEvent is queried in onEnd and getErrorIfAny.
     */
    override fun onGovernance(result: Result) {
        prerequisiteChecker.recordGovernanceFailure(result)
    }

    override fun onTestDecision(decision: Decision<out ContractTest, Scenario>) {
        // Only skipped tests are reported, and skips whose main reason is EXCLUDED are left out.
        if (decision !is Decision.Skip) return
        if (decision.reasoning.mainReason == TestSkipReason.EXCLUDED) return

        val context = decision.context
        val contract = decision.context
        // A contract with no unescaped SOAP action is identified by UNKNOWN.
        val action = contract.soapActionUnescaped ?: UNKNOWN
        val ids = DataRepresentation.soapFrom(context, action)
        val event = SoapTestDecisionEvent(ids, decision.reasoning.toRuleViolationReport())
        publish(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(event)))
    }

    override fun onTestResult(result: TestExecutionResult) {
        // The count is incremented first, so the prerequisite check sees this result even if a
        // later step throws.
        resultCount.incrementAndGet()
        // The action comes from the first request's SOAP action header, matched
        // case-insensitively; with no request or no header it becomes UNKNOWN.
        val action = (result.request.firstOrNull()?.headers?.getCaseInsensitive(BreadCrumb.SOAP_ACTION.value)?.value).normalizeSoapAction()
        val ids = DataRepresentation.soapFrom(result.scenario, action)

        val port = ids.port
        val soapAction = ids.soapAction
        val testType = result.testRecord.result.name
        val status = resultLabeler.getResultStatus(result.testRecord)
        val matchesResponseIdentifiers = result.testRecord.matchesResponseIdentifiers
        val exampleQualifiers = result.testRecord.operationQualifiers()
        val testQualifiers = result.testRecord.testQualifiers()
        // Coverage is fixed at 100 for every single result. The remark comes from the coverage
        // tracker, and result is the test record's result name.
        val event = SoapTestResult(
            coverage = 100,
            port = port,
            soapAction = soapAction,
            remark = status,
            result = testType,
            matches = matchesResponseIdentifiers,
            operationQualifiers = exampleQualifiers,
            testQualifiers = testQualifiers
        )
        // The full result goes to the recorder directly rather than through the event queue.
        testDataRecorder.send(sessionId, ids, TestData(result), dataConfig)
        publish(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(event)))
    }

    override fun onTestsComplete() { }

    override fun onEnd() {
        // The reporter decides from the result count and whatever it has recorded whether an error
        // exists. When one exists, it is queued as an ERROR event ahead of END, and the single
        // drain keeps that order.
        prerequisiteChecker.toPrerequisiteErrorEvent(resultCount.get())?.let {
            publish(
                StudioEvent(
                    sessionId,
                    StreamEventType.ERROR,
                    json.encodeToString(it),
                ),
            )
        }
        publish(StudioEvent(sessionId, StreamEventType.END, "Tests complete"))
    }

    override fun onExampleErrors(resultsBySpecFile: Map<String, Result>) {
        // Example errors are published as DATA, and only when the factory returns an event for
        // these per-spec results.
        PrerequisiteErrorEvent.fromTestExampleErrors(resultsBySpecFile = resultsBySpecFile)?.let {
            publish(StudioEvent(sessionId, StreamEventType.DATA, json.encodeToString(it)))
        }
    }

    /**
     * Events are queued and sent in order by a single coroutine on the IO dispatcher, so callers
     * never wait on the sink and sink failures do not reach them.
     */
    private fun publish(event: StudioEvent) {
        // trySend does not suspend, which lets the non-suspending listener callbacks enqueue
        // directly.
        events.trySend(event)
    }

    /**
     * Example: ` "/urn:Add" ` is trimmed, loses its quotes and then its leading slash, giving
     * urn:Add. Quotes are removed before the slash, so `/"x"` keeps its quotes and becomes `"x"`.
     * Null, blank, or anything blank after stripping becomes UNKNOWN.
     */
    private fun String?.normalizeSoapAction(): String =
        this
            ?.trim()
            ?.removeSurrounding("\"")
            ?.removePrefix("/")
            ?.takeIf { it.isNotBlank() }
            ?: UNKNOWN

    /**
     * Runs the same check as onEnd with the count so far, but returns the error to the caller
     * instead of publishing it.
     */
    override fun getErrorIfAny(): PrerequisiteErrorEvent? = prerequisiteChecker.toPrerequisiteErrorEvent(resultCount.get())

    private fun configureJson(builder: JsonBuilder) {
        // Fields left at their default values still appear in the JSON sent to the sink.
        builder.encodeDefaults = true
    }

    companion object {
        const val UNKNOWN = "Unknown"
    }
}
