/*
 * Registers Ktor POST routes under "/test" and "/async/test" that start contract test runs for a
 * spec file, return stored results for a run, and enrich an OpenAPI spec from a run. A start
 * request checks the spec file and its type, reuses or creates a run id, hands the run to the test
 * runner's publishResult, announces it on the event hub, and replies with that id. The
 * "/{eventId}" routes then look up data by the same id. Enrichment is refused while the runner
 * reports that id as running.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.AsyncTestDataRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncTestRequest
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.OpenApiSpecEnrichRequest
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.SseId
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.asynctest.OpenApiSpecEnricher
import io.ralraro.studio.internal.core.studio.services.servicesOf
import io.ralraro.studio.internal.core.studio.util.RunMode
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import java.io.File
import java.util.UUID

/**
 * Only OpenAPI and SOAP go through "/test". AsyncAPI specs use the separate "/async/test" route,
 * so ASYNC_API is left out of this set.
 */
private val supportedSpecTypes = setOf(SpecType.OPENAPI, SpecType.SOAP)

fun Route.testRoutes() {
    route("/test") { registerTestRoutes() }
    route("/async/test") { registerAsyncTestRoutes() }
}

private fun Route.registerTestRoutes() {
    post {
        val request = call.receive<TestRequest>()
        // The base URL is checked before the spec file is read, so a bad URL fails without
        // touching the file. The async route does no such check.
        validateBaseUrl(request.testBaseUrl)
        val spec = checkSpecFile(File(request.path)).value
        val specType = spec.requireSpecType()
        if (specType !in supportedSpecTypes) {
            throw ContractException("Only ${supportedSpecTypes.joinToString(" AND ")} specifications are supported")
        }
        // Sending previousTestId makes the new run publish under the earlier id. Without it, a
        // fresh random UUID keys the run.
        val testId = request.previousTestId ?: UUID.randomUUID().toString()
        // The test run is handed to the shared test runner as a lambda keyed by testId. The enrich
        // route asks this same runner whether that id is still running.
        servicesOf().testRunner().publishResult(testId) {
            servicesOf().contractTestService().runTests(specType, testId, request)
        }
        servicesOf().eventHub().send(ProcEvent(RunMode.TEST, spec.path, testId))
        call.response.status(HttpStatusCode.OK)
        call.respond(SseId(testId))
    }

    post("/{eventId}") {
        // A missing path segment becomes a ContractException rather than a null lookup.
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        val request = call.receive<DataRepresentation>()
        // A null from loadTestData is turned into a ContractException that names both the event id
        // and the request.
        val testData = servicesOf().contractTestService().loadTestData(eventId, request)
            ?: throw ContractException("No test result found for event id $eventId and request $request")
        call.response.status(HttpStatusCode.OK)
        call.respond(testData)
    }

    post("/enrich/{eventId}") {
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        val isTestRunning = servicesOf().testRunner().isRunning(eventId)
        // This check runs before the body is received, so a running test rejects the call without
        // parsing the enrich request.
        if (isTestRunning) throw ContractException("Cannot enrich specification while tests are running")
        val request = call.receive<OpenApiSpecEnrichRequest>()
        val enrichment = OpenApiSpecEnricher(servicesOf().contractTestService()).enrich(eventId, request)
        call.response.status(HttpStatusCode.OK)
        call.respond(enrichment)
    }
}

private fun Route.registerAsyncTestRoutes() {
    post {
        val request = call.receive<AsyncTestRequest>()
        val spec = checkSpecFile(File(request.path)).value
        val specType = spec.requireSpecType()
        if (specType != SpecType.ASYNC_API) {
            throw ContractException("Only AsyncAPI specifications are supported")
        }
        // The id is reused or generated exactly as on the synchronous route, but the run goes to
        // the async test runner instead.
        val testId = request.previousTestId ?: UUID.randomUUID().toString()
        servicesOf().testRunner().publishResult(testId) {
            servicesOf().asyncTestRunner().runTests(testId, request)
        }
        servicesOf().eventHub().send(ProcEvent(RunMode.TEST, spec.path, testId))
        call.response.status(HttpStatusCode.OK)
        call.respond(SseId(testId))
    }

    post("/{eventId}") {
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        val request = call.receive<AsyncTestDataRequest>()
        val testData = servicesOf().asyncTestRunner().loadTestData(eventId, request)
            ?: throw ContractException("No async test result found for event id $eventId and request $request")
        call.response.status(HttpStatusCode.OK)
        call.respond(testData)
    }
}
