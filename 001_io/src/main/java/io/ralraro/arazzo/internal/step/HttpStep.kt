/*
 * Runs one Arazzo step as an HTTP call against an OpenAPI operation. execute looks up the server,
 * picks a security profile, opens an HttpSession whose main client may carry key data from the
 * profile's mtls settings, and hands off to dispatch; executeInSession reaches dispatch with a
 * session the caller supplies instead. sendRequest builds the request from the resolved scenario,
 * resolves placeholders against the workflow context, fills auth parameters from just-in-time
 * markers and sends it. The request and response become JSON contexts, outputs are evaluated from
 * the response, and the inherited ArazzoStep logic builds the result, with failures reported as
 * Result.Failure.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.auth.JitAuthResolver
import io.ralraro.arazzo.internal.auth.JitSecuritySelector
import io.ralraro.arazzo.internal.auth.MarkerResult
import io.ralraro.arazzo.internal.auth.SecuritySelection
import io.ralraro.arazzo.internal.auth.isAuthValue
import io.ralraro.arazzo.internal.client.HttpSession
import io.ralraro.arazzo.internal.client.Outcome
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.conversion.ArazzoSupport.toValue as toJsonValue
import io.ralraro.arazzo.internal.execution.CriteriaResult
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.report.ActionExecutionResult
import io.ralraro.arazzo.internal.update.PlaceholderResolver
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.jsonoperator.RequestOperator
import io.ralraro.core.jsonoperator.RootImmutableJsonOperator
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.toKeyData
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.HttpClient

/**
 * As a data class, equality and copy cover only the constructor parameters; the body properties
 * below are rebuilt for every copy.
 */
data class HttpStep(
    override val description: String? = null,
    override val stepId: String,
    val operationId: String? = null,
    val operationPath: String? = null,
    override val workflowId: String? = null,
    val requestBody: RequestBodyObject? = null,
    override val parameters: List<StepParameter> = emptyList(),
    override val successCriteria: List<Criteria> = emptyList(),
    override val onSuccess: List<ArazzoSuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    val apiData: OpenApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    override val protocol: RalraroProtocol = RalraroProtocol.HTTP,
) : ArazzoStep {

    /**
     * Resolves the scenario on first access and caches it per instance, so each copy made by
     * withActions, withReference or forWorkflow resolves it again on first use.
     */
    private val resolverLazy: Lazy<Resolver> = lazy { apiData.resolveScenario(this).resolver }

    override val resolver: Resolver
        get() = resolverLazy.value

    private var resolved: Boolean = false

    override val isLenient: Boolean
        get() = resolved

    override val stepDefinition: SourceAdapter<*, *>
        get() = apiData

    /**
     * distinctBy keeps the first occurrence, so an existing entry wins over an incoming one with
     * the same name; existing onSuccess "retry" plus incoming "retry" leaves only the existing
     * one.
     */
    override fun withActions(
        actions: List<StepParameter>,
        successActions: List<ArazzoSuccessAction>,
        failureActions: List<FailureAction>
    ): ArazzoStep =
        copy(
            parameters = (parameters + actions).distinctBy { it.name },
            onSuccess = (onSuccess + successActions).distinctBy { it.name },
            onFailure = (onFailure + failureActions).distinctBy { it.name },
        )

    override fun execute(
        workflow: ArazzoWorkflow,
        ctx: WorkflowContext,
        settings: ArazzoSettings
    ): ExecutionResult {
        // A failed executor lookup ends the step before any security selection or network call.
        val serverUrl = runCatching { apiData.executor }.getOrElse { e ->
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return buildResult(workflow, Result.Failure(message), ctx)
        }
        val selection = authorize(settings, workflow)
        // A selected profile is used directly, a failed selection ends the step, and any other
        // selection falls back to a default executor built from settings without a scheme.
        val profile = when (selection) {
            is SecuritySelection.Selected -> selection.profiles
            is SecuritySelection.Failure -> {
                consoleLog(selection.message)
                return buildResult(workflow, Result.Failure(selection.message), ctx)
            }
            else -> try {
                settings.createExecutor(buildStep(workflow))
            } catch (e: Exception) {
                val message = exceptionCauseMessage(e)
                consoleLog(message)
                return buildResult(workflow, Result.Failure(message), ctx)
            }
        }
        // The same timeout, 6000 when none is set, applies to the main client and to every client
        // the factory creates.
        val effectiveTimeout = timeout ?: 6000L
        // Clients made by this factory for other base URLs get no key data; only the main client
        // below receives it.
        val clientFactory = { baseUrl: String -> HttpClient(baseUrl, effectiveTimeout) }
        val keyData = try {
            // A missing security or mtls entry yields null key data rather than an error; only a
            // failing conversion stops the step.
            profile.security?.mtls?.toKeyData("test")
        } catch (e: Exception) {
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return buildResult(workflow, Result.Failure(message), ctx)
        }
        val client = HttpClient(serverUrl.toUrl(), effectiveTimeout, keyData = keyData)
        // use closes the session after dispatch returns or throws; selection here is never a
        // Failure, since that case returned above.
        return HttpSession(client, clientFactory).use { session -> dispatch(workflow, ctx, session, selection) }
    }

    /**
     * Only a failure action already present by name is accepted. The replacement's retry limit
     * comes from the passed action, so an action passed with retryLimit 3 is stored with 2, and it
     * moves to the end of the list.
     */
    override fun withReference(action: FlowAction): HttpStep {
        if (action !is FailureAction) throw ContractException("Action is not a failure action", stepId)
        onFailure.firstOrNull { it.name == action.name }
            ?: throw ContractException("Failure Action not found", stepId)
        // Replaces the matching failure action with one that has one retry fewer
        return copy(
            onFailure = onFailure
                .filterNot { it.name == action.name }
                .plus(action.copy(retryLimit = action.retryLimit - 1))
        )
    }

    /**
     * The session belongs to the caller and is not closed here; an authorization failure is turned
     * into a failed result by dispatch.
     */
    fun executeInSession(
        workflow: ArazzoWorkflow,
        ctx: WorkflowContext,
        session: HttpSession,
        settings: ArazzoSettings = ArazzoSettings()
    ): ExecutionResult =
        dispatch(workflow, ctx, session, authorize(settings, workflow))

    private fun dispatch(
        workflow: ArazzoWorkflow,
        ctx: WorkflowContext,
        session: HttpSession,
        selection: SecuritySelection
    ): ExecutionResult {
        // session.interactionResults is attached on both paths so interactions already recorded in
        // a shared session appear in this step's result.
        if (selection is SecuritySelection.Failure) {
            return buildResult(workflow, Result.Failure(selection.message), ctx)
                .copy(interactions = session.interactionResults)
        }
        return sendRequest(ctx, workflow, session, selection)
            .copy(interactions = session.interactionResults)
    }

    private fun sendRequest(
        ctx: WorkflowContext,
        workflow: ArazzoWorkflow,
        session: Session,
        selection: SecuritySelection
    ): ExecutionResult {
        // Any exception while building the request, resolving markers or finalizing ends the step
        // as a failure without sending anything.
        val request = try {
            val operator = buildRequest(workflow, ctx, apiData.resolveScenario(this))
            val authValues: Map<StepParameter, String> =
                when (val marker = jitAuthResolver.resolve(stepId, session, selection)) {
                    MarkerResult.NoMarkers -> emptyMap()
                    is MarkerResult.MarkerSuccess -> marker.values
                    is MarkerResult.MarkerFailure -> {
                        consoleLog(marker.message)
                        return buildResult(workflow, Result.Failure(marker.message), ctx)
                    }
                }
            // Auth values go in after the non-auth parameters inserted by buildRequest, and
            // finalize turns the operator into the HttpRequest to send.
            operator.withAuthValues(authValues).finalize().value
        } catch (e: Exception) {
            val message = exceptionCauseMessage(e)
            consoleLog(message)
            return buildResult(workflow, Result.Failure(message), ctx)
        }
        // Taken just before sending; responseTime is taken only after a response arrives.
        val requestTime = System.currentTimeMillis()
        return when (val outcome = session.execute(request, "API")) {
            is Outcome.Response -> {
                val response = outcome.response
                val responseTime = System.currentTimeMillis()
                // The payload merges request and response JSON so criteria can refer to both,
                // while outputs are evaluated from the response context alone.
                val requestContext = WorkflowContext(requestToJson(request))
                val (responseContext, outputContext) = splitResponse(workflow.workflowId, response)
                executeStep(
                    workflow,
                    ctx,
                    requestContext.merge(responseContext),
                    outputContext,
                    RequestType.Http(request),
                    requestTime,
                    ResponseType.Http(response),
                    responseTime
                )
            }

            is Outcome.TransportFailure -> {
                // The console shows only the exception class name, while the full cause message
                // goes into the failed result, which has a request but no response.
                val exception = outcome.exception
                val message = exceptionCauseMessage(exception)
                consoleLog("HTTP request failed (${exception::class.java.simpleName})")
                buildResult(
                    workflow,
                    Result.Failure(message),
                    ctx,
                    RequestType.Http(request),
                    requestTime,
                )
            }
        }
    }

    /**
     * Exceptions from scenario resolution or the selector become SecuritySelection.Failure, so
     * callers see one error path.
     */
    private fun authorize(settings: ArazzoSettings, workflow: ArazzoWorkflow): SecuritySelection {
        return try {
            val scenario = apiData.resolveScenario(this)
            val context = buildStep(workflow)
            // The selector calls this lambda for a scheme to get an executor bound to that scheme
            // and this step's context.
            JitSecuritySelector().resolve(stepId, parameters, scenario.httpRequestPattern.securitySchemes) { scheme ->
                settings.createExecutor(context, scheme)
            }
        } catch (e: Exception) {
            SecuritySelection.Failure(exceptionCauseMessage(e))
        }
    }

    override fun forWorkflow(referenceName: String, workflowId: String?): HttpStep =
        copy(dependsOn = resolveDependsOn(referenceName, workflowId))

    private fun buildRequest(
        workflow: ArazzoWorkflow,
        ctx: WorkflowContext,
        scenario: Scenario,
    ): RootImmutableJsonOperator<HttpRequest> {
        // The path is generated from the pattern with the cached resolver, and is "/" when the
        // scenario has no path pattern.
        val path =
            scenario.httpRequestPattern.httpPathPattern?.generate(resolver) ?: "/"
        val lookup = { reference: String -> ctx.lookupValue(reference, workflow.workflowId) }
        // Placeholders are looked up in ctx scoped to this workflow's id; without a request body
        // the body stays NoBodyValue.
        val body = placeholderResolver.resolve(requestBody?.resolvePayload() ?: NoBodyValue, lookup)
        // A Content-Type header is set only when the scenario defines a request content type.
        val headers = scenario.requestContentType?.let { mapOf("Content-Type" to it) } ?: emptyMap()
        val request = HttpRequest(scenario.method, path, headers, body)
        val operator = RequestOperator.from(request, scenario.httpRequestPattern, scenario.resolver)
        // Auth parameters are applied later, once their values are resolved
        return parameters.filter { !it.isAuthValue() }
            .fold<StepParameter, RootImmutableJsonOperator<HttpRequest>>(operator!!) { x, parameter ->
                val value = placeholderResolver
                    .resolve(parameter.value.toValue(), lookup)
                    .toUnformattedString()
                // The key joins the lowercased parameter type and the name, so a QUERY parameter
                // named limit goes to "query.limit"; every value is inserted as a string, and the
                // operator from each insert feeds the next.
                x.insert("${parameter.type.name.lowercase()}.${parameter.name}", StringValue(value)).value
            }
    }

    /**
     * Walks all parameters but inserts only those with an entry in values, using the same
     * type.name key scheme as buildRequest.
     */
    private fun RootImmutableJsonOperator<HttpRequest>.withAuthValues(
        values: Map<StepParameter, String>
    ): RootImmutableJsonOperator<HttpRequest> =
        parameters.fold(this) { x, parameter ->
            val value = values[parameter]
            // Parameters with no resolved value are left unchanged. Lookup relies on StepParameter
            // equality.
            if (value == null) {
                x
            } else {
                x.insert("${parameter.type.name.lowercase()}.${parameter.name}", StringValue(value)).value
            }
        }

    /**
     * Returns the raw response context together with the outputs evaluated from it.
     */
    private fun splitResponse(workflowId: String, response: HttpResponse): Pair<WorkflowContext, WorkflowContext> {
        val responseContext = WorkflowContext(responseToJson(response))
        return responseContext to evaluateOutputs(workflowId, responseContext)
    }

    /**
     * Forwards to the ArazzoStep default implementation.
     */
    override fun evaluateOutputs(workflowId: String, context: WorkflowContext): WorkflowContext =
        super.evaluateOutputs(workflowId, context)

    /**
     * Forwards to the ArazzoStep default, which receives the merged payload and the evaluated
     * outputs separately.
     */
    override fun executeStep(
        workflow: ArazzoWorkflow,
        ctx: WorkflowContext,
        payload: WorkflowContext,
        outputs: WorkflowContext,
        requestType: RequestType?,
        requestTime: Long?,
        responseType: ResponseType?,
        responseTime: Long?
    ): ExecutionResult =
        super.executeStep(workflow, ctx, payload, outputs, requestType, requestTime, responseType, responseTime)

    /**
     * Forwards all arguments unchanged to the ArazzoStep default.
     */
    override fun buildResult(
        workflow: ArazzoWorkflow,
        result: Result,
        payload: WorkflowContext,
        requestType: RequestType?,
        requestTime: Long?,
        responseType: ResponseType?,
        responseTime: Long?,
        actions: List<ActionExecutionResult>,
        criteria: List<CriteriaResult>,
        context: WorkflowContext?
    ): ExecutionResult =
        super.buildResult(
            workflow, result, payload, requestType, requestTime, responseType, responseTime, actions, criteria, context
        )

    /**
     * Forwards to the ArazzoStep default; success chooses which action list it draws from.
     */
    override fun collectActions(
        success: Boolean,
        workflow: ArazzoWorkflow,
        payload: WorkflowContext,
    ): List<ActionExecutionResult> =
        super.collectActions(success, workflow, payload)

    /**
     * Forwards to the ArazzoStep default.
     */
    override fun outputReference(output: String, step: String?): String = super.outputReference(output, step)

    /**
     * Forwards to the ArazzoStep default; forWorkflow passes its reference name and workflow id
     * here.
     */
    override fun resolveDependsOn(dependsOn: String, servers: String?): List<String> =
        super.resolveDependsOn(dependsOn, servers)

    /**
     * These resolvers are shared by every HttpStep instance.
     */
    companion object {
        private val placeholderResolver = PlaceholderResolver()
        private val jitAuthResolver = JitAuthResolver()

        // A response with status 200 becomes {"statusCode": 200, "response": {"header": …, "body":
        // …}}, the shape criteria and outputs read from.
        fun responseToJson(response: HttpResponse): JSONObjectValue =
            JSONObjectValue(
                mapOf(
                    "statusCode" to NumberValue(response.status),
                    "response" to JSONObjectValue(
                        mapOf(
                            "header" to toJsonValue(response.headers),
                            "body" to response.body
                        )
                    )
                )
            )

        // Produces {"request": {"path", "query", "header", "body"}}, which sendRequest merges with
        // the response JSON, so the two sit side by side under separate top-level keys.
        fun requestToJson(request: HttpRequest): JSONObjectValue =
            JSONObjectValue(
                mapOf(
                    "request" to JSONObjectValue(
                        mapOf(
                            "path" to toJsonValue(request.path),
                            "query" to toJsonValue(request.queryParams.asValueMap()),
                            "header" to toJsonValue(request.headers),
                            "body" to request.body
                        )
                    )
                )
            )
    }
}

/**
 * StepContext and ApiCallStepContext are both plain aliases for HttpStep.
 */
typealias StepContext = HttpStep

typealias ApiCallStepContext = HttpStep
