package io.ralraro.openapi.examples2

// Program class missing from the parts: io.ralraro.openapi.examples2.ExampleBuilder (written from its callers:
// VirtualService, and StatefulHandler, whose handlers are of this class).
import io.ralraro.core.Configuration
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.value.StringValue
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.examples.resolvers.ExactPathResponseResolver
import io.ralraro.openapi.examples.resolvers.PatchHandler
import io.ralraro.openapi.examples.resolvers.PatternPathResponseResolver
import io.ralraro.openapi.examples.resolvers.PostHandler
import io.ralraro.openapi.examples.resolvers.PutHandler
import io.ralraro.stub.FoundStubbedResponse
import io.ralraro.stub.HttpStubData
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.NotStubbed
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.StubbedResponseResult
import io.ralraro.stub.badRequest
import io.ralraro.stub.generateHttpResponseFrom

/**
 * The stateful mock of a set of features. The store is seeded from the examples (stub files, then
 * inline examples); each request is matched to an operation, its base response taken from an
 * example of that operation (else generated), and then POST creates, PUT creates or replaces, PATCH
 * updates, GET reads and DELETE removes the stored resources.
 */
class ExampleBuilder(
    features: List<Feature>,
    initialExpectations: List<ScenarioStub> = emptyList(),
    private val sourceRalraroConfig: RalraroConfigSource,
) {
    constructor(features: List<Feature>, stubs: List<ScenarioStub>, configPath: String = Configuration.configFilePath) :
        this(features, stubs, RalraroConfigSource.fromPath(configPath))

    private class State(val features: List<Feature>, val stubs: List<ScenarioStub>, val store: ExampleStore)

    private val ralraroConfig: RalraroConfig = sourceRalraroConfig.load()

    @Volatile
    private var state: State = seed(features, initialExpectations)

    val features: List<Feature>
        get() = state.features

    /** The answer when a stored resource is missing. */
    val fallback: (String) -> HttpResponse = { message ->
        HttpResponse(404, mapOf("Content-Type" to "text/plain"), StringValue(message))
    }

    /** Starts again from the given features and examples, with a new store. */
    fun reload(features: List<Feature>, stubs: List<ScenarioStub>) {
        synchronized(this) {
            state = seed(features, stubs)
        }
    }

    /** Adds an example to the store, as a stub file would have. */
    fun addExpectation(stub: ScenarioStub) {
        synchronized(this) {
            val current = state
            ExampleSeeder(current.features, listOf(stub), ralraroConfig, current.store).seedFromStubs()
            state = State(current.features, current.stubs + stub, current.store)
        }
    }

    fun handle(httpRequest: HttpRequest): StubbedResponseResult = serve(httpRequest, fallback)

    fun serve(httpRequest: HttpRequest, fallback: (String) -> HttpResponse = this.fallback): StubbedResponseResult {
        val current = state
        val candidates = current.features.flatMap { feature ->
            feature.scenarios.map { scenario -> Triple(feature, scenario, scenario.httpRequestPattern.matches(httpRequest, scenario.resolver)) }
        }
        val matching = candidates.filter { it.third.isSuccess() }
        if (matching.isEmpty()) {
            val report = if (candidates.isEmpty()) "No operation is served here for ${httpRequest.method} ${httpRequest.path}"
            else Result.fromResults(candidates.map { it.third }).reportString()
            return NotStubbed(HttpStubResponse(badRequest(report)))
        }

        val successes = matching.filter { it.second.isA2xxScenario() }
        val (feature, scenario) = (successes.firstOrNull { it.second.status != 202 } ?: successes.firstOrNull() ?: matching.first())
        val details = ResponseDetails(feature, successDataFor(feature, scenario, current.stubs))
        val monitorDetails = successes.firstOrNull { it.second.status == 202 }
            ?.let { (monitorFeature, monitorScenario) -> ResponseDetails(monitorFeature, successDataFor(monitorFeature, monitorScenario, current.stubs)) }
        val baseResponse = generateHttpResponseFrom(details, httpRequest)

        val store = current.store
        val response = if (!scenario.isA2xxScenario()) baseResponse else when (httpRequest.method?.uppercase()) {
            "POST" -> PostHandler(store, ralraroConfig).handle(httpRequest, scenario, baseResponse, details, monitorDetails, fallback)
            "PUT" -> PutHandler(store).handle(httpRequest, scenario, baseResponse, details, monitorDetails, fallback)
            "PATCH" -> PatchHandler(store, ralraroConfig).handle(httpRequest, scenario, baseResponse, details, monitorDetails, fallback)
            "GET" -> PatternPathResponseResolver(store).handle(httpRequest, scenario, baseResponse, details, monitorDetails, fallback)
            "DELETE" -> ExactPathResponseResolver(store).handle(httpRequest, scenario, baseResponse, details, monitorDetails, fallback)
                .also { if (it === baseResponse) store.delete(ContractUtils.resourcePath(httpRequest), ContractUtils.idValues(httpRequest, scenario)) }
            else -> baseResponse
        }
        return FoundStubbedResponse(
            HttpStubResponse(response, details.successResponse?.delayInMilliseconds, feature.path, feature, scenario)
        )
    }

    private fun seed(features: List<Feature>, stubs: List<ScenarioStub>): State =
        State(features, stubs, ExampleSeeder(features, stubs, ralraroConfig).seedFromFeatures())

    /** The example of the operation that gives the scenario's response, else a response generated from the scenario. */
    private fun successDataFor(feature: Feature, scenario: Scenario, stubs: List<ScenarioStub>): HttpStubData {
        val example = (stubs + feature.exampleStubs()).firstOrNull { stub ->
            !stub.isPartial && stub.response.status == scenario.status &&
                scenario.httpRequestPattern.matches(stub.request, scenario.resolver).isSuccess()
        }
        return HttpStubData(
            requestType = scenario.httpRequestPattern,
            response = example?.response ?: scenario.generateHttpResponse(feature.flagsBased),
            resolver = scenario.resolver,
            responsePattern = scenario.httpResponsePattern,
            contractPath = feature.path,
            feature = feature,
            scenario = scenario,
            scenarioStub = example,
        )
    }
}
