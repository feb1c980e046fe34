/*
 * Runs one Arazzo step as an HTTP call against an OpenAPI operation. execute opens an HttpClient
 * for the resolved base URL and passes it to executeWith. executeWith builds the request from the
 * run context, sends it through the executor, and turns both request and response into RunContext
 * snapshots that go to run along with log strings and timings. Parameter values are resolved
 * against the run context into a Dictionary that seeds the scenario resolver used to generate the
 * request. A failure while building or sending the request skips the rest and goes to buildOutcome
 * as a Result.Failure.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.mapping.ListMapper
import io.ralraro.arazzo.internal.flow.ExecutionResult
import io.ralraro.arazzo.internal.flow.RunContext
import io.ralraro.arazzo.internal.valuewalk.Arguments
import io.ralraro.arazzo.internal.valuewalk.ValueInserter
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.core.Dictionary
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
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
    override val successCriteria: List<SuccessCriterion> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, ArazzoExpression> = emptyMap(),
    val apiData: OpenApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
) : ArazzoStep {
    override val operationRef: String? = operationPath
    /**
     * Computed once on first access and then cached; buildRequest looks the scenario up again and
     * swaps in a per-run dictionary instead of reusing this resolver.
     */
    override val resolver: Resolver by lazy {
        apiData.scenarioFor(this).resolver
    }

    override val payloadBuilder: OperationResolver
        get() = apiData

    private var executed: Boolean = false

    override val isRetryable: Boolean
        get() = executed

    override fun copyWith(
        parameters: List<Parameter>,
        onSuccess: List<SuccessAction>,
        onFailure: List<FailureAction>
    ): ArazzoStep {
        // The step's own entries come first, so on a duplicate name distinctBy keeps the existing
        // entry and drops the incoming one.
        return copy(
            parameters = (this.parameters + parameters).distinctBy { it.name },
            onSuccess = (this.onSuccess + onSuccess).distinctBy { it.name },
            onFailure = (this.onFailure + onFailure).distinctBy { it.name }
        )
    }

    override fun execute(workflow: Workflow, runContext: RunContext): ExecutionResult {
        val host = this.apiData.resolveBaseUrl().url()
        val timeout = this.timeout
        // Timeout in milliseconds when the step does not define one
        HttpClient(host, timeout ?: 6000L).use { client ->
            return executeWith(workflow, runContext, client)
        }
    }

    fun executeWith(
        workflow: Workflow,
        runContext: RunContext,
        executor: TestExecutor
    ): ExecutionResult {
        // A build failure is logged and reported with no request log or start time, since no
        // request exists yet.
        val httpRequest = try {
            buildRequest(runContext)
        } catch (e: Throwable) {
            consoleLog(exceptionCauseMessage(e))
            return buildOutcome(
                workflow, Result.Failure(exceptionCauseMessage(e)), runContext
            )
        }
        val startTime = System.currentTimeMillis()

        // A send failure carries the request log and start time but no response or end time.
        val response = try {
            executor.execute(httpRequest)
        } catch (e: Throwable) {
            consoleLog(exceptionCauseMessage(e))
            return buildOutcome(
                workflow, Result.Failure(exceptionCauseMessage(e)), runContext, httpRequest.toLogString(), startTime
            )
        }
        val endTime = System.currentTimeMillis()

        // Request values sit under "request" and response values under "statusCode" and
        // "response", so their top-level keys stay separate when merged.
        val requestContext = RunContext(requestToValue(httpRequest))
        // captureOutputs sees only the response snapshot, not the request values.
        val (responseContext, capturedContext) = toResponseSnapshots(response)
        return run(
            workflow,
            runContext,
            requestContext.merge(responseContext),
            capturedContext,
            httpRequest.toLogString(),
            startTime,
            response.toLogString(),
            endTime
        )
    }

    private fun buildRequest(runContext: RunContext): HttpRequest {
        val scenario = apiData.scenarioFor(this)
        val baseResolver = scenario.resolver.copy(dictionary = toDictionary(runContext))
        // Without a request body, NoBodyValue is resolved. Placeholders in the payload are
        // replaced by looking up each selector in the run context.
        val resolvedBody = placeholderResolver.resolve(requestBody?.resolvePayload() ?: NoBodyValue) { sel ->
            runContext.getValueAt(sel)
        }

        // The body generated from the pattern is replaced by the resolved step body, so only
        // headers, path and query come from generation.
        return scenario.httpRequestPattern.generate(baseResolver).updateBody(resolvedBody)
    }

    override fun toDictionary(runContext: RunContext): Dictionary {
        var representation = JSONObjectValue()

        parameters.forEach {
            val replacedValue = it.value.toValue().let {
                value -> placeholderResolver.resolve(
                    value,
                ) { path -> runContext.getValueAt(path) }
            }
            // The key joins location label and name, e.g. a label "query" with a name "limit"
            // gives "query.limit".
            val key = "${it.location.label}.${it.name}"
            // representation is rebuilt on each insert. Any result that is not a JSON object stops
            // the whole dictionary build with an exception.
            representation = valueInserter.insert(representation, key, replacedValue) as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        }

        return representation.let {
            Dictionary.from(it.jsonObject)
        }
    }

    private fun toResponseSnapshots(response: HttpResponse): Pair<RunContext, RunContext> {
        val context = RunContext(this.responseToValue(response))
        return context to captureOutputs(context)
    }

    fun requestToValue(request: HttpRequest): JSONObjectValue {
        return JSONObjectValue(
            mapOf(
                "request" to JSONObjectValue(
                    mapOf(
                        "path" to ListMapper.toValue(request.path),
                        "query" to ListMapper.toValue(request.queryParams.asValueMap()),
                        "header" to ListMapper.toValue(request.headers),
                        "body" to request.body
                    )
                )
            )
        )
    }

    /**
     * The status code sits at the top level, beside the response object rather than inside it.
     */
    fun responseToValue(response: HttpResponse): JSONObjectValue {
        return JSONObjectValue(
            mapOf(
                "statusCode" to NumberValue(response.status),
                "response" to JSONObjectValue(
                    mapOf(
                        "header" to ListMapper.toValue(response.headers),
                        "body" to response.body
                    )
                )
            )
        )
    }

    override fun withAction(action: Action): ArazzoStep {
        return withDecrementedRetry(action)
    }

    /**
     * The given action must be a FailureAction whose name matches one in onFailure. The stored
     * entry is removed and the given action is appended with retryCount lowered by one, e.g. 3
     * becomes 2. The new count is based on the passed action, not the stored one.
     */
    fun withDecrementedRetry(action: Action): HttpStep {
        if (action !is FailureAction) {
            throw ContractException("Action is not a failure action", this.stepId)
        }

        if (!this.onFailure.any { it.name == action.name }) {
            throw ContractException("Failure Action not found", this.stepId)
        }

        return this.copy(
            onFailure = this.onFailure.filter { it.name != action.name } +
                action.copy(retryCount = action.retryCount - 1)
        )
    }

    companion object {
        /**
         * Both helpers are shared by every HttpStep instance.
         */
        private val placeholderResolver = Arguments()
        private val valueInserter = ValueInserter()
    }
}
