/*
 * HttpStep runs one HTTP operation of a workflow. It builds a request from the first scenario that
 * matches the step, sends it through a TestExecutor, and exposes the request and response to later
 * expressions as JSON contexts. execute opens an HttpClient on the runner's base URL and hands it
 * to executeWith. executeWith builds the request, times the call and passes the merged
 * request/response context, the resolved outputs and both timestamps to run. Errors while building
 * or sending become a Result.Failure passed to build rather than an exception. withActions and
 * retryFailure return modified copies and never change the receiver.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.path.toValue2
import io.ralraro.arazzo.internal.runner.ExecutionContext
import io.ralraro.arazzo.internal.runner.ExecutionResult
import io.ralraro.arazzo.internal.update.ExampleResolverContext
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.jsonoperator.RequestOperator
import io.ralraro.core.jsonoperator.RootImmutableJsonOperator
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.HttpClient
import io.ralraro.test.TestExecutor

data class HttpStep(
    override val description: String? = null,
    override val stepId: String,
    override val operationId: String? = null,
    val operationPath: String? = null,
    override val workflowId: String? = null,
    override val requestBody: RequestBodyObject? = null,
    override val parameters: List<Parameter> = emptyList(),
    override val successCriteria: List<Criteria> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, ArazzoExpression> = emptyMap(),
    override val apiData: OpenApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    override val protocol: RalraroProtocol = RalraroProtocol.HTTP
) : ArazzoStep {
    override val sourceRef: String? = operationPath
    /**
     * Lazy, so the scenario lookup happens at most once per instance. Instances made by copy look
     * it up again.
     */
    private val resolver: Resolver by lazy { apiData.firstMatchingScenarioForStep(this).resolver }

    override val resolver3: Resolver
        get() = resolver

    override val isOptional: Boolean
        get() = executed

    private var executed: Boolean = false

    override fun withActions(
        newParameters: List<Parameter>,
        newSuccessActions: List<SuccessAction>,
        newFailureActions: List<FailureAction>
    ): ArazzoStep {
        // distinctBy keeps the first element for each name, so existing entries win. If parameters
        // already has "id" and newParameters also has "id", the original "id" stays.
        val combinedParameter = (parameters + newParameters).distinctBy { parameter -> parameter.name }
        val combinedSuccessActions = (onSuccess + newSuccessActions).distinctBy { it.name }
        val combinedFailureActions = (onFailure + newFailureActions).distinctBy { it.name }
        return this.copy(parameters = combinedParameter, onSuccess = combinedSuccessActions, onFailure = combinedFailureActions)
    }

    override fun execute(workflow: ArazzoWorkflow, context: ExecutionContext): ExecutionResult {
        val runner = apiData.runner.baseUrl()
        // With no timeout set, the client gets 6000. use closes the client once executeWith
        // returns, whether it returns normally or throws.
        HttpClient(runner, timeout ?: 6000L).use { client ->
            return executeWith(workflow, context, client)
        }
    }

    override fun withAction(action: Action): ArazzoStep {
        return retryFailure(action)
    }

    /**
     * Fails unless the action is a FailureAction whose name is already in onFailure. The stored
     * entry is dropped, and the passed action is appended with its retryLimit lowered by one, for
     * example 3 to 2. The new entry therefore moves to the end of the list.
     */
    fun retryFailure(action: Action): HttpStep {
        if (action !is FailureAction)
            throw ContractException("Action is not a failure action", stepId)
        onFailure.firstOrNull { it.name == action.name } ?: throw ContractException("Failure Action not found", stepId)
        return this.copy(
            onFailure =  onFailure.filterNot { it.name == action.name } + action.copy(retryLimit = action.retryLimit - 1)
        )
    }

    fun executeWith(workflow: ArazzoWorkflow, context: ExecutionContext, executor: TestExecutor): ExecutionResult {
        // The request could not be built, so the failure is reported without a request type or
        // start time.
        val request = runCatching { buildRequest(context) }.getOrElse { e ->
            consoleLog(exceptionCauseMessage(e))
            return build(workflow, Result.Failure(exceptionCauseMessage(e)), context)
        }

        // Start and end bracket only the executor call, so request building is not part of the
        // timing.
        val start = System.currentTimeMillis()
        val response = runCatching { executor.execute(request) }.getOrElse { e ->
            consoleLog(exceptionCauseMessage(e))
            // Unlike a build failure, a send failure still reports the request and the start time.
            return build(workflow, Result.Failure(exceptionCauseMessage(e)), context, RequestType.Http(request), start)
        }
        val end = System.currentTimeMillis()
        val requestJson = requestToValue(request)
        // Criteria see one context that merges the request view with the response view. Outputs
        // are resolved from the response context alone.
        val stepContext = ExecutionContext(requestJson)
        val (responseJson, outputs) = splitResponse(response)
        return run(
            workflow,
            context,
            stepContext.merge(responseJson),
            outputs,
            RequestType.Http(request),
            start,
            ResponseType.Http(response),
            end
        )
    }

    private fun buildRequest(context: ExecutionContext): HttpRequest {
        val scenario = apiData.firstMatchingScenarioForStep(this)
        val pathPattern = scenario.httpRequestPattern.httpPathPattern
        // Without a path pattern the request goes to "/".
        val path = pathPattern?.generate(resolver3) ?: "/"
        // With no request body the payload is NoBodyValue. Otherwise expressions in the payload
        // are resolved against the workflow context.
        val requestBodyPattern = requestBody?.resolvePayload() ?: NoBodyValue
        val requestBody = defaultMatcher.resolveValue(requestBodyPattern, context::getValue)

        // If from returns null, the !! throws. The runCatching in executeWith turns that into a
        // failure result.
        var requestBuilder: RootImmutableJsonOperator<HttpRequest> = RequestOperator.from(
            HttpRequest(method = scenario.method, path = path, body = requestBody),
            scenario.httpRequestPattern,
            scenario.resolver
        )!!

        // The operator is immutable, so each insert returns a new builder and it must be
        // reassigned.
        parameters.forEach { parameter ->
            val resolvedParam = defaultMatcher.resolveValue(parameter.value.toValue(), context::getValue)
            // The insert path is the lowercased type name plus the parameter name. For example, a
            // type named QUERY and a parameter "page" give "query.page". The value is always
            // inserted as a string.
            val location = parameter.type.name.lowercase()
            requestBuilder = requestBuilder.insert(
                "$location.${parameter.name}",
                StringValue(resolvedParam.toUnformattedString())
            ).value
        }

        return requestBuilder.finalize().value
    }

    private fun splitResponse(
        response: HttpResponse
    ): Pair<ExecutionContext, ExecutionContext> {
        val responseContext = ExecutionContext(responseToValue(response))
        return responseContext to resolveOutputs(responseContext)
    }
    /**
     * Builds {statusCode, response: {header, body}}, the shape that response expressions are read
     * from.
     */
    fun responseToValue(response: HttpResponse): JSONObjectValue {
        val status = NumberValue(response.status)
        val headerValue = response.headers.toValue2()
        val responseVal =  JSONObjectValue(mapOf(
            "header" to headerValue,
            "body" to response.body
        ))
        return JSONObjectValue(mapOf(
            "statusCode" to status,
            "response" to responseVal
        ))
    }

    /**
     * Builds {request: {path, query, header, body}}, the shape that request expressions are read
     * from.
     */
    fun requestToValue(request: HttpRequest): JSONObjectValue {
        val headerValue = request.headers.toValue2()
        return JSONObjectValue(mapOf(
            "request" to JSONObjectValue(mapOf(
                "path" to request.path.toValue2(),
                "query" to request.queryParams.asValueMap().toValue2(),
                "header" to headerValue,
                "body" to request.body
            ))
        ))
    }

    companion object {
        /**
         * Every HttpStep instance shares this one resolver context.
         */
        private val defaultMatcher = ExampleResolverContext()
    }
}
