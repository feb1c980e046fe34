// Stand-in for the missing shared library: io.ralraro.stub RequestHandler, RequestInterceptor, ResponseInterceptor,
// InterceptorResult, HttpStubMatcher(Factory), HttpStubHandler(.Stateful), HttpStubHandlerContext, HttpStubHandlerFactory
// (written from their callers).
package io.ralraro.stub

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.pattern.parsedValue
import io.ralraro.mock.ScenarioStub

/** Answers some requests itself (e.g. the `/_ralraro/...` endpoints); null lets the next handler or the stub answer. */
interface RequestHandler {
    val name: String
    fun handleRequest(httpRequest: HttpRequest, baseUrl: String): HttpStubResponse?
}

/** Changes each incoming request before it is matched. */
interface RequestInterceptor {
    val name: String
    fun interceptRequest(httpRequest: HttpRequest): HttpRequest
}

/** Changes each outgoing response before it is sent. */
interface ResponseInterceptor {
    val name: String
    fun interceptResponse(httpRequest: HttpRequest, httpResponse: HttpResponse): HttpResponse
}

/** What an interceptor did to a value: the value before and after, and any errors it reported. */
data class InterceptorResult<T>(
    val name: String,
    val originalValue: T? = null,
    val processedValue: T? = null,
    val errors: List<String> = emptyList(),
) {
    fun toLogString(): String = buildString {
        append("Interceptor: $name")
        originalValue?.let { append("\nBefore:\n$it") }
        processedValue?.let { append("\nAfter:\n$it") }
        if (errors.isNotEmpty()) append("\nErrors:\n" + errors.joinToString("\n"))
    }

    fun toValue(): Value = JSONObjectValue(
        listOfNotNull(
            "name" to StringValue(name),
            originalValue?.let { ::originalValue.name to parsedValue(it.toString()) },
            processedValue?.let { ::processedValue.name to parsedValue(it.toString()) },
            errors.takeIf { it.isNotEmpty() }?.let { "errors" to StringValue(it.joinToString("\n")) },
        ).toMap()
    )

    companion object {
        fun <T> success(value: T, name: String = ""): InterceptorResult<T> = InterceptorResult(name, processedValue = value)
        fun <T> passthrough(name: String = ""): InterceptorResult<T> = InterceptorResult(name)
    }
}

/** Extra matching of a request against one loaded example (e.g. matcher expressions in the example). */
interface HttpStubMatcher {
    fun matches(httpRequest: HttpRequest): Result

    /** Called when the example has served a request; true when the example is used up and must be dropped. */
    fun utilize(): Boolean
}

/** Found with [java.util.ServiceLoader]; makes the matcher for each loaded example. */
interface HttpStubMatcherFactory {
    fun create(httpStubData: HttpStubData): HttpStubMatcher
}

/** Serves requests that no example matched, in place of a generated response. */
sealed interface HttpStubHandler {
    interface Stateful : HttpStubHandler {
        fun serveStubResponse(baseUrl: String, urlPath: String, defaultBaseUrl: String, features: List<Feature>, httpRequest: HttpRequest): StubbedResponseResult
        fun addExpectation(stub: ScenarioStub, expectations: List<HttpStubData>)
    }
}

/** What a stub handler is made from. */
data class HttpStubHandlerContext(
    val features: List<Feature>,
    val rawHttpStubs: List<HttpStubData>,
    val ralraroConfigSource: RalraroConfigSource,
)

/** Found with [java.util.ServiceLoader]; gives the stateful handler of a stub. */
interface HttpStubHandlerFactory {
    fun stateful(context: HttpStubHandlerContext): HttpStubHandler.Stateful
}
