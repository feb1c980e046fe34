/*
 * Turns one RPC of a gRPC service spec into a runnable test scenario. fromService builds one
 * scenario per rpc, and positiveScenarios and negativeScenarios copy a scenario with rpc variants
 * and a "[+ve]" or "[-ve]" prefix. That prefix shapes testDescription and makes generateRequest
 * ask for a generative value. executeRequest generates a request, sends it through GrpcClient,
 * parses the body with the response pattern and checks it, pairing the result with a GrpcStatus
 * read from errorCode and errorMessage fields. sendRequestSafely sends a given request and turns
 * any thrown exception into a failed result.
 */
package io.ralraro.grpc.scenario

import com.fasterxml.jackson.databind.ObjectMapper
import io.grpc.Status
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.ScenarioDetailsForResult
import io.ralraro.core.RalraroConfig
import io.ralraro.core.UnexpectedKeyCheck
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.testDescription
import io.ralraro.core.utilities.jsonStringToValueMap
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.matching.ExactMatcherEngine
import io.ralraro.grpc.client.GrpcClient
import io.ralraro.grpc.internal.model.GrpcService as GrpcFeature
import io.ralraro.grpc.model.GrpcScenarioExecutionResult
import io.ralraro.grpc.model.GrpcStatus
import io.ralraro.grpc.model.RpcContract
import io.ralraro.grpc.support.ConfigHelper
import io.ralraro.grpc.support.ErrorResponse
import io.ralraro.grpc.support.isErrorResponse
import io.ralraro.reporter.model.GrpcAPIOperation
import java.io.File

/**
 * Only constructor parameters take part in equals and copy, so a copy with a new generativePrefix
 * or requestChangeSummary recomputes operationPath and testDescription below.
 */
data class GrpcScenario(
    val packageName: String,
    val serviceName: String,
    val rpc: RpcContract,
    private val pbFilePath: String,
    val specFile: File,
    private val generativePrefix: String = "",
    private val requestChangeSummary: String? = null,
    private val ralraroConfig: RalraroConfig = ConfigHelper.loadConfig()
) : ScenarioDetailsForResult {
    companion object {
        fun fromService(
            service: GrpcFeature,
            protoFilePath: String,
            specFile: File,
            ralraroConfig: RalraroConfig = ConfigHelper.loadConfig()
        ): List<GrpcScenario> = service.rpcs.map { rpc ->
            GrpcScenario(
                packageName = service.packageName,
                serviceName = service.serviceName,
                rpc = rpc,
                pbFilePath = protoFilePath,
                specFile = specFile,
                ralraroConfig = ralraroConfig
            )
        }
    }

    /**
     * Lazy, so the engine is only built once buildResponse compares a response against an example.
     */
    private val generativeValidator: ExactMatcherEngine by lazy { ExactMatcherEngine() }
    /**
     * For package "shop", service "Cart" and rpc "Add" this gives "shop.Cart/Add", the full method
     * name sent to the server.
     */
    val operationPath: String = "$packageName.$serviceName/${rpc.name}"
    /**
     * Combines the prefix, path, request example description and change summary once, at
     * construction.
     */
    val testDescription: String =  testDescription(generativePrefix, operationPath, rpc.requestType.example?.description, requestChangeSummary)
    fun executeRequest(host: String, port: Int, clientDeadline: Long?): GrpcScenarioExecutionResult {
        val request = generateRequest()
        val responseBody = fetchResponseBody(request, host, port, clientDeadline)
        // Parses the raw body against the response pattern; this match result is only returned
        // when the response type has no example.
        val responsePatternValue: Value = rpc.responsePattern.parse(responseBody, rpc.resolver)
        val result = rpc.responsePattern.matches(responsePatternValue, rpc.resolver)
        // With a response example, buildResponse re-reads the body and compares it to the example
        // instead.
        return when {
            rpc.responseType.example != null -> buildResponse(request, responseBody)
            else -> GrpcScenarioExecutionResult(
                result,
                buildErrorResponse(responsePatternValue),
                request,
                responseBody
            )
        }
    }

    fun sendRequestSafely(
        host: String,
        port: Int,
        clientDeadline: Long?,
        request: String
    ): GrpcScenarioExecutionResult {
        return try {
            // The client result is copied so its request field holds exactly the JSON that was
            // passed in.
            sendRequestWithStatus(request, host, port, clientDeadline).copy(request = request)
        } catch (e: Exception) {
            // Status.fromThrowable searches the cause chain for a gRPC status and falls back to
            // UNKNOWN, so any exception still yields a numeric code.
            val status = Status.fromThrowable(e)
            GrpcScenarioExecutionResult(
                result = Result.Failure(
                    e.message ?: "gRPC request failed"
                ),
                status = GrpcStatus(status.code.value(), status.description ?: e.message ?: ""), // GRPC code is used as the response status code
                request = request,
                response = ""
            )
        }
    }

    val positiveScenarios: List<GrpcScenario> get() {
        // A blank mutationDetail leaves the summary null; otherwise it is appended straight after
        // "the body", so the detail supplies its own spacing.
        return rpc.generateRequestBodyVariants().map { (valuedRpc, mutationDetail) ->
            return@map copy(
                rpc = valuedRpc,
                generativePrefix = "[+ve]",
                requestChangeSummary = if (mutationDetail.isNotBlank()) "the body$mutationDetail" else null
            )
        }
    }

    val negativeScenarios: List<GrpcScenario> get() {
        // Same shaping as positiveScenarios, but over the negative request variants from the rpc.
        return rpc.generateNegativeScenarios().map { (valuedRpc, mutationDetail) ->
            return@map copy(
                rpc = valuedRpc,
                generativePrefix = "[-ve]",
                requestChangeSummary = if (mutationDetail.isNotBlank()) "the body$mutationDetail" else null
            )
        }
    }

    fun validateResponse(
        actualResponseJson: String,
        mismatchMessages: MismatchMessages,
        unexpectedKeyCheck: UnexpectedKeyCheck?
    ): Result {
        return rpc.matchValue(actualResponseJson, mismatchMessages, unexpectedKeyCheck)
    }

    fun generateRequestJson(): String {
        // Works on a copy of the resolver with fullValue set, leaving rpc.resolver unchanged.
        val resolver = rpc.resolver.copy(jsonObjectValueResolver = JSONObjectResolver(fullValue = true))
        return rpc.requestPattern.generate(resolver).toStringLiteral()
    }

    fun getExpectedStatusCode(): Status.Code {
        val responseType = rpc.responseType
        if (responseType.example != null) {
            // A missing example text becomes "", which fails parsing and so falls back to OK.
            val exampleJson = responseType.exampleText() ?: ""

            return try {
                // An example that parses as ErrorResponse yields its errorCode mapped to a Status
                // code; any example that does not parse means OK.
                Status.fromCodeValue(ObjectMapper().readValue(exampleJson, ErrorResponse::class.java).errorCode).code
            } catch (e: Exception) {
                Status.OK.code
            }
        }

        val pattern = rpc.responsePattern
        // Without an example, an error-shaped response pattern means the server is expected to
        // reject the request.
        if (pattern is JSONObjectPattern && pattern.pattern.isErrorResponse()) {
            return Status.INVALID_ARGUMENT.code
        }

        return Status.OK.code
    }

    fun toOperation(): GrpcAPIOperation {
        return GrpcAPIOperation(packageName, serviceName, rpc.name)
    }

    private fun buildResponse(request: String, responseBody: String): GrpcScenarioExecutionResult {
        val responseMap = JSONObjectValue(jsonStringToValueMap(responseBody))
        // If no example value can be built, the result is a plain success. Otherwise the engine
        // compares values first, and when it returns null the example's deep pattern decides the
        // match.
        val responseExampleValue = rpc.responseType.exampleValue(rpc.resolver)
            ?: return GrpcScenarioExecutionResult(Result.Success(), buildErrorResponse(responseMap), request, responseBody)
        // The first copy argument switches the resolver into mock mode
        val result = generativeValidator.matchValues(
            expectedValue = responseExampleValue,
            actualValue = responseMap,
            resolver = rpc.resolver.copy(true)
        ) ?: responseExampleValue.deepPattern().matches(responseMap, rpc.resolver)

        return GrpcScenarioExecutionResult(
            result,
            buildErrorResponse(responseMap),
            request,
            responseBody
        )
    }

    private fun generateRequest(): String =
        rpc.generateValueLiteral(hasGenerativePrefix())

    private fun hasGenerativePrefix(): Boolean =
        generativePrefix.isNotBlank()

    private fun fetchResponseBody(request: String, host: String, port: Int, deadline: Long?): String =
        with(GrpcClient.with(host, port, deadline)) {
            // removeSurrounding strips one quote from each end only when both ends have one.
            sendRequest(
                pbFilePath = pbFilePath,
                requestTypeName = rpc.requestType.name,
                responseTypeName = rpc.responseType.name,
                fullMethodName = "$packageName.$serviceName/${rpc.name}",
                jsonRequest = request
            ).removeSurrounding("\"")
        }

    /**
     * Unlike fetchResponseBody, this returns the client's own result, including its status.
     */
    private fun sendRequestWithStatus(
        request: String,
        host: String,
        port: Int,
        deadline: Long?
    ): GrpcScenarioExecutionResult =
        GrpcClient.with(host, port, deadline).sendRequestWithStatus(
            pbFilePath = pbFilePath,
            requestTypeName = rpc.requestType.name,
            responseTypeName = rpc.responseType.name,
            fullMethodName = operationPath,
            jsonRequest = request
        )

    private fun buildErrorResponse(value: Value): GrpcStatus {
        return if (value is JSONObjectValue) {
            // A JSON object that is not error-shaped maps to OK with no message.
            if (value.jsonObject.isErrorResponse().not())
                return GrpcStatus(Status.OK.code.value())

            // errorCode is cast to NumberValue and truncated to Int, so an errorCode of 3 gives
            // INVALID_ARGUMENT's value 3; a missing errorMessage becomes "".
            return GrpcStatus(
                Status.fromCodeValue((value.jsonObject["errorCode"]!! as NumberValue).number.toInt()).code.value(),
                value.jsonObject["errorMessage"]?.toUnformattedString() ?: ""
            )
        } else {
            // Any non-object response body is reported as INTERNAL.
            GrpcStatus(Status.INTERNAL.code.value())
        }
    }

    /**
     * Every gRPC scenario reports false here.
     */
    override val ignoreFailure: Boolean get() = false

    /**
     * The name, testDescription() and the report all use the same description string.
     */
    override val name: String get() = testDescription

    override fun testDescription(): String = testDescription

    override fun operationDescription(): String = operationPath

    /**
     * For the path above this gives "API: shop.Cart/Add".
     */
    override fun failureReportSubHeading(): String {
        return "API: ${operationDescription()}"
    }
}
