/*
 * Turns test-run callbacks into JSON messages on a session's server-sent event stream. Each
 * callback encodes an event object with the shared Json instance and passes it to emitEvent, which
 * sends it with the session id and spec path. Endpoints and actuator APIs from earlier callbacks
 * are kept in two sets, and test results are classified against them, so those callbacks must come
 * before onTestResult to affect its remarks. Each message is sent from its own launched coroutine
 * on the given scope, so this code does not fix the order in which separate messages arrive.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.session.StudioSessionStore
import io.ralraro.studio.internal.core.studio.watcher.Message2
import io.ralraro.studio.internal.core.studio.watcher.MessageLevel
import io.ralraro.studio.internal.core.studio.watcher.MessageSender
import io.ralraro.studio.internal.core.studio.watcher.analytics.AnalyticsService
import io.ralraro.studio.internal.core.studio.watcher.analytics.TestResultAnalyticsEvent
import io.ralraro.test.API
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
import io.ralraro.test.reports.coverage.Endpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class TestListenerToSse(
    private val eventId: String,
    private val sseService: MessageSender,
    private val analyticsService: AnalyticsService,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val excludedPaths: List<String> = emptyList(),
    private val sessionId: String,
    private val specPath: String,
    private val onTest: (TestExecutionResult) -> Unit = {}
) : TestReportListener {
    // encodeDefaults makes fields left at their default values still appear in the JSON.
    private val json: Json = Json { encodeDefaults = true }
    // Only while this is true can a failed result be marked not implemented.
    private var actuatorEnabled = false
    // Holds every endpoint reported so far, keyed by method, path, status and request content
    // type, and is never cleared.
    private val endpointsSet: MutableSet<ApiDTO> = mutableSetOf()
    // Grows with each onActuatorApis call and is never cleared.
    private val actuatorSet: MutableSet<API> = mutableSetOf()

    override fun onActuator(enabled: Boolean) {
        actuatorEnabled = enabled
        val data = json.encodeToString(
            serializer = ActuatorEvent.serializer(),
            value = ActuatorEvent(actuator = enabled)
        )
        emitEvent(Message2(id = eventId, level = MessageLevel.DATA, message = data))
    }

    override fun onActuatorApis(apis: List<API>) {
        actuatorSet.addAll(apis)
        // Keeps only method and path, so spec endpoints that differ only by status or content type
        // become one API.
        val specApis = endpointsSet.map { API(it.method, it.path) }.toSet()
        // Example: the actuator reports GET /a and GET /b and the spec has GET /a, so only GET /b
        // is sent, unless its path exactly matches an entry in excludedPaths.
        val missingActuatorApis = (actuatorSet - specApis)
            .map { EndpointDTO(it) }
            .filter { it.path !in excludedPaths }
        val data = json.encodeToString(
            serializer = ActuatorEndpointsEvent.serializer(),
            value = ActuatorEndpointsEvent(apis = missingActuatorApis)
        )
        emitEvent(Message2(id = eventId, level = MessageLevel.DATA, message = data))
    }

    override fun onEndpointApis(apis: List<Endpoint>) {
        // The set grows across calls, but the event sent carries only this call's endpoints.
        endpointsSet.addAll(apis.map { endpoint ->
            ApiDTO(endpoint.method, endpoint.path, endpoint.responseStatus, endpoint.requestContentType)
        })
        val data = json.encodeToString(
            serializer = EndpointEvent.serializer(),
            value = EndpointEvent(apis = apis.map { EndpointDTO(it) })
        )
        emitEvent(Message2(id = eventId, level = MessageLevel.DATA, message = data))
    }

    override fun onPathCoverageCalculated(path: String, pathCoverage: Int) {
        val data = json.encodeToString(
            serializer = CoverageHitEvent.serializer(),
            value = CoverageHitEvent(
                path = path.convertPathParameterStyle(),
                hit = pathCoverage
            )
        )
        emitEvent(Message2(id = eventId, level = MessageLevel.DATA, message = data))
    }

    override fun onTestResult(result: TestExecutionResult) {
        // Runs synchronously, before classification, analytics and sending.
        onTest(result)
        val remark = transformResultToRemark(result)
        // Ordinary results always carry a total of 100 and a hit of 1.
        val event = TestResultEvent(
            total = 100,
            path = result.scenario.path.convertPathParameterStyle(),
            method = result.scenario.method,
            status = result.scenario.status,
            remarks = remark,
            hit = 1,
            specType = result.testResult.name,
            requestContentType = result.scenario.requestContentType,
            responseContentType = result.scenario.httpResponsePattern.headersPattern.contentType
        )
        // Recorded for every result, whatever remark it gets, before any message is emitted.
        analyticsService.record(
            TestResultAnalyticsEvent(result),
            StudioSessionStore.getSession(sessionId).getUserId()
        )
        // Any remark other than missing-in-spec yields exactly one message.
        if (remark != CoverageStatus.MISSING_IN_SPEC.value) {
            val data = json.encodeToString(serializer = TestResultEvent.serializer(), value = event)
            emitEvent(Message2(id = eventId, level = MessageLevel.DATA, message = data))
            return
        }

        // A missing-in-spec result yields two messages: first a row with the actual response
        // status and zero total and hit.
        val extraEvent = event.copy(
            total = 0,
            status = result.actualResponseStatus,
            hit = 0
        )
        val data1 = json.encodeToString(serializer = TestResultEvent.serializer(), value = extraEvent)
        emitEvent(Message2(id = eventId, level = MessageLevel.DATA, message = data1))


        // The second row keeps the spec status and counts, but is marked covered.
        val afterEvent = event.copy(
            remarks = CoverageStatus.COVERED.value
        )
        val data2 = json.encodeToString(serializer = TestResultEvent.serializer(), value = afterEvent)
        emitEvent(Message2(id = eventId, level = MessageLevel.DATA, message = data2))
    }

    override fun onTestsComplete() {
    }

    override fun onCoverageCalculated(coverage: Int) {
        val data = json.encodeToString(
            serializer = CoverageEvent.serializer(),
            value = CoverageEvent(coverage = coverage)
        )
        // Both sends run in one coroutine, so the coverage value always goes before the END
        // message.
        coroutineScope.launch {
            sseService.send(sessionId, Message2(id = eventId, level = MessageLevel.DATA, message = data), specPath)
            sseService.send(sessionId, Message2(id = eventId, level = MessageLevel.END, message = "Tests complete"), specPath)
        }
    }

    // Fire-and-forget: the caller returns at once and never sees a send failure.
    private fun emitEvent(event: Message2) {
        coroutineScope.launch {
            sseService.send(sessionId, event, specPath)
        }
    }

    // Uses ERROR level, where the other events use DATA.
    fun emitPrerequisiteError(message: String) {
        val data = json.encodeToString(
            serializer = PrerequisiteErrorEvent.serializer(),
            value = PrerequisiteErrorEvent(message = message)
        )
        emitEvent(Message2(id = eventId, level = MessageLevel.ERROR, message = data))
    }

    // Check order decides the remark. Example: a failed POST /x with the actuator enabled and POST
    // /x not in the actuator set is marked not implemented, even if the spec also lacks it.
    private fun transformResultToRemark(result: TestExecutionResult): String {
        if (result.scenario.ignoreFailure)
            return CoverageStatus.WIP.value

        val api = API(result.scenario.method, result.scenario.path.convertPathParameterStyle())

        if (result.testResult == TestResult.Failed && api !in actuatorSet && actuatorEnabled)
            return CoverageStatus.NOT_IMPLEMENTED.value

        if (result.testResult == TestResult.NotCovered)
            return CoverageStatus.NOT_COVERED.value

        // A zero actual status counts as covered before the missing-in-spec check is reached.
        if(result.actualResponseStatus == 0)
            return CoverageStatus.COVERED.value

        // Uses the spec's status, so this matches an endpointsSet entry only when method, path,
        // status and request content type are all equal.
        val apiDTO = ApiDTO(
            method = result.scenario.method,
            path = result.scenario.path.convertPathParameterStyle(),
            status = result.scenario.httpResponsePattern.status,
            requestContentType = result.scenario.requestContentType
        )
        return if (result.testResult == TestResult.Failed && apiDTO !in endpointsSet)
            CoverageStatus.MISSING_IN_SPEC.value
        else
            CoverageStatus.COVERED.value
    }
}
