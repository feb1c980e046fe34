// Stand-in for the missing shared library: io.ralraro.stub HttpStubData, HttpStubResponse, StubbedResponseResult,
// ResponseDetails, FeatureStubsResult, RequestContext, HttpStubHandlers, contractInfoToHttpExpectations,
// generateHttpResponseFrom (written from their callers).
package io.ralraro.stub

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.mock.ScenarioStub

/** One loaded example, ready to be matched: the request pattern it answers and the response it gives. */
data class HttpStubData(
    val requestType: HttpRequestPattern,
    val response: HttpResponse,
    val resolver: Resolver,
    val responsePattern: HttpResponsePattern = HttpResponsePattern(response),
    val contractPath: String = "",
    val feature: Feature? = null,
    val scenario: Scenario? = null,
    val originalRequest: HttpRequest? = null,
    val scenarioStub: ScenarioStub? = null,
    val delayInMilliseconds: Long? = scenarioStub?.delayInMilliseconds,
) {
    val stubToken: String? get() = scenarioStub?.stubToken
    val data: JSONObjectValue get() = scenarioStub?.data ?: JSONObjectValue()
    val name: String? get() = scenarioStub?.nameOrFileName
    val responseBodyPattern: Pattern? get() = responsePattern.body

    fun resolveOriginalRequest(): HttpRequest? = originalRequest ?: scenarioStub?.requestElsePartialRequest()

    fun matches(httpRequest: HttpRequest): io.ralraro.core.Result = requestType.matches(httpRequest, resolver)
}

/** A response the stub gives, with where it came from. */
data class HttpStubResponse(
    val response: HttpResponse,
    val delayInMilliSeconds: Long? = null,
    val contractPath: String = "",
    val feature: Feature? = null,
    val scenario: Scenario? = null,
    val exampleName: String? = null,
    val isInternal: Boolean = false,
)

/** The stub's answer to a request: [FoundStubbedResponse] when a specification covers it, else [NotStubbed]. */
sealed interface StubbedResponseResult {
    val response: HttpStubResponse
}

data class FoundStubbedResponse(override val response: HttpStubResponse) : StubbedResponseResult

data class NotStubbed(override val response: HttpStubResponse) : StubbedResponseResult

/** The operation a stateful response is built for, with the example (if any) that gives its successful response. */
data class ResponseDetails(val feature: Feature, val successResponse: HttpStubData?)

/** The outcome of loading one specification with its examples. */
sealed interface FeatureStubsResult {
    data class Success(val feature: Feature, val scenarioStubs: List<ScenarioStub>) : FeatureStubsResult
    data class Failure(val path: String, val errorMessage: String) : FeatureStubsResult
}

/** The request being answered, kept in a [Resolver] while a response is generated for it. */
data class RequestContext(val httpRequest: HttpRequest)

object HttpStubHandlers {
    /** True when some scenario of the feature accepts the request. */
    fun featureMatchesRequest(feature: Feature, httpRequest: HttpRequest): Boolean =
        feature.scenarios.any { it.httpRequestPattern.matches(httpRequest, it.resolver).isSuccess() }
}

/** The scenario of the feature that an example belongs to: its request matches, and so does its status when it gives one. */
internal fun scenarioForExample(feature: Feature, stub: ScenarioStub): Scenario? {
    val request = stub.requestElsePartialRequest()
    val status = stub.responseElsePartialResponse().status
    // As in validate and test, an example without Content-Type stands for the operation's own media type.
    val matching = feature.scenarios.filter {
        val pattern = it.httpRequestPattern.let { p -> if (request.contentType() != null) p else p.copy(headersPattern = p.headersPattern.copy(contentType = null)) }
        pattern.matches(request, it.resolver.copy(mockMode = true)).isSuccess()
    }
    return matching.firstOrNull { status == 0 || it.httpResponsePattern.status == status }
        ?: if (stub.isPartial) matching.firstOrNull() else null
}

/** The stub data of one example of a feature; throws when no scenario of the feature takes the example. */
fun stubDataFor(feature: Feature, stub: ScenarioStub): HttpStubData {
    val scenario = scenarioForExample(feature, stub)
        ?: throw ContractException("Example ${stub.nameOrFileName ?: stub.request.toLogString()} matches no operation in ${feature.path}")
    val resolver = scenario.resolver.copy(context = RequestContext(stub.requestElsePartialRequest()))
    val request = stub.requestElsePartialRequest()
    val response = if (stub.isPartial) scenario.httpResponsePattern.fillInTheBlanks(stub.responseElsePartialResponse(), resolver) else stub.response
    return HttpStubData(
        requestType = scenario.httpRequestPattern.generateExactHttpRequestPatternFrom(request, resolver),
        response = response,
        resolver = resolver,
        responsePattern = scenario.httpResponsePattern,
        contractPath = feature.path,
        feature = feature,
        scenario = scenario,
        originalRequest = request,
        scenarioStub = stub,
    )
}

/** Turns each feature's examples into stub data, in order; an example no scenario takes is an error. */
fun contractInfoToHttpExpectations(contractInfo: List<Pair<Feature, List<ScenarioStub>>>): List<HttpStubData> =
    contractInfo.flatMap { (feature, stubs) -> stubs.map { stubDataFor(feature, it) } }

/**
 * A response generated for the request from the successful response of [details]: the example's
 * response when there is one, else one generated from its response pattern.
 */
fun generateHttpResponseFrom(details: ResponseDetails, request: HttpRequest, generateFromPattern: Boolean = false): HttpResponse {
    val data = details.successResponse ?: throw ContractException("No successful response is known for ${request.method} ${request.path}")
    val resolver = data.resolver.copy(context = RequestContext(request))
    return if (generateFromPattern) data.responsePattern.generateResponse(resolver) else data.response
}
