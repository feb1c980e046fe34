/*
 * Runs one GraphQL step of an Arazzo workflow by turning it into a JSON POST to /graphql and
 * sending it through a test executor. The body holds the operation document, an optional
 * operationName, variables resolved from the step's parameters against the workflow context, and
 * optional extensions. A response's JSON and evaluated outputs go to executeStep along with
 * timings. Any exception while getting the executor, building the request or sending it becomes a
 * Failure result through buildResult. The remaining methods return modified copies of the step,
 * since the data class is never changed in place.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.step.graphql.GraphQLOperationObject
import io.ralraro.arazzo.internal.update.PlaceholderResolver
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.test.HttpClient
import io.ralraro.test.TestExecutor

data class GraphQLStep(
    override val description: String? = null,
    override val stepId: String,
    val graphqlOperation: GraphQLOperationObject,
    override val workflowId: String? = null,
    override val parameters: List<StepParameter> = emptyList(),
    override val successCriteria: List<Criteria> = emptyList(),
    override val onSuccess: List<ArazzoSuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    val apiData: GraphQLSource,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    override val protocol: RalraroProtocol = RalraroProtocol.GRAPHQL
) : ArazzoStep {
    /**
     * If reading apiData.executor throws, the failure result is built with no request attached.
     * Otherwise the client is opened for this one step and closed by use once executeWith returns.
     */
    override fun execute(
        workflow: ArazzoWorkflow,
        context: WorkflowContext,
        arazzoSettings: ArazzoSettings
    ): ExecutionResult = runCatching { apiData.executor }.fold(
        // Without a step timeout the client waits 6000 ms
        onSuccess = { executor -> HttpClient(executor.toUrl(), timeout ?: 6000L).use { client -> executeWith(workflow, context, client) } },
        onFailure = { throwable ->
            val message = exceptionCauseMessage(throwable).also(::consoleLog)
            buildResult(workflow, io.ralraro.core.Result.Failure(message), context)
        }
    )

    /**
     * The two timestamps bracket only executor.execute, so build and output evaluation time are
     * not counted. A build failure yields a result with neither request nor time. A send failure
     * keeps the request and its start time but has no response. On success, the request's JSON
     * context is merged with the context built from the response before executeStep runs.
     */
    fun executeWith(
        workflow: ArazzoWorkflow,
        context: WorkflowContext,
        executor: TestExecutor
    ): ExecutionResult = runCatching { buildRequest(workflow, context) }.fold(
        onSuccess = { request ->
            val requestMillis = System.currentTimeMillis()
            runCatching { executor.execute(request) }.fold(
                onSuccess = {
                    val responseMillis = System.currentTimeMillis()
                    val rawRequestJson = WorkflowContext(HttpStep.requestToJson(request))
                    val (requestJson, outputs) = extractOutputs(workflow.workflowId, it)
                    executeStep(workflow, context, rawRequestJson.merge(requestJson), outputs, RequestType.Http(request), requestMillis, ResponseType.Http(it), responseMillis)
                },
                onFailure = {
                    val message = exceptionCauseMessage(it).also(::consoleLog)
                    buildResult(
                        workflow = workflow,
                        result = io.ralraro.core.Result.Failure(message),
                        context = context,
                        requestType = RequestType.Http(request),
                        requestTime = requestMillis
                    )
                }
            )
        },
        onFailure = {
            val message = exceptionCauseMessage(it).also(::consoleLog)
            buildResult(workflow, io.ralraro.core.Result.Failure(message), context)
        }
    )

    /**
     * Only a FailureAction already present by name is accepted; anything else throws
     * ContractException. For example, onFailure [a(retryLimit 2), b] used with a gives [b,
     * a(retryLimit 1)]. No lower bound on retryLimit is checked here.
     */
    override fun withReference(flowAction: FlowAction): GraphQLStep {
        if (flowAction !is FailureAction) throw ContractException("Action is not a failure action", stepId)
        if (onFailure.none { it.name == flowAction.name }) throw ContractException("Failure Action not found", stepId)

        // The used action moves to the end of the list with one retry less
        val updatedFailureActions = onFailure.filter { action -> action.name != flowAction.name } +
            flowAction.copy(retryLimit = flowAction.retryLimit - 1)
        return copy(onFailure = updatedFailureActions)
    }

    /**
     * Existing entries come first, so distinctBy keeps the step's own entry when a new one has the
     * same name.
     */
    override fun withActions(
        parameters: List<StepParameter>,
        successActions: List<ArazzoSuccessAction>,
        failureActions: List<FailureAction>
    ): GraphQLStep = copy(
        parameters = (this.parameters + parameters).distinctBy { it.name },
        onSuccess = (onSuccess + successActions).distinctBy { it.name },
        onFailure = (onFailure + failureActions).distinctBy { it.name }
    )

    /**
     * Only dependsOn changes; every other field is copied as is.
     */
    override fun forWorkflow(workflowId: String, stepId: String?): GraphQLStep {
        return copy(dependsOn = resolveDependsOn(workflowId, stepId))
    }

    /**
     * Exceptions thrown here, such as a non-variable parameter, are caught by executeWith and
     * reported as a Failure result.
     */
    fun buildRequest(
        workflow: ArazzoWorkflow,
        context: WorkflowContext
    ): HttpRequest {
        // The query and operationName come from apiData.buildOperation, while buildExtensions
        // reads the step's graphqlOperation property.
        val graphqlOperation = apiData.buildOperation(this)
        val resolve: (String) -> Value = { path -> context.lookupValue(path, workflow.workflowId) }
        val body = buildMap {
            put("query", StringValue(graphqlOperation.document))
            graphqlOperation.operationName?.let { put("operationName", StringValue(it)) }

            // associate keeps the last value when two parameters share a name.
            val variables = parameters.associate { parameter ->
                if (parameter.type != ParameterLocation.VARIABLE) {
                    throw ContractException("GraphQL parameter '${parameter.name}' uses unsupported location '${parameter.type.name.lowercase()}'; only 'variable' is supported", stepId)
                }
                // Placeholders in the value are resolved by looking up paths in the context for
                // this workflow's id.
                parameter.name to defaultEvaluator.resolve(parameter.value.toValue(), resolve)
            }
            // The variables key is left out entirely when there are no parameters.
            if (variables.isNotEmpty()) put("variables", JSONObjectValue(variables))

            buildExtensions(workflow, context)?.let { put("extensions", it) }
        }

        return HttpRequest(
            method = "POST",
            path = "/graphql",
            headers = mapOf("Content-Type" to "application/json"),
            body = JSONObjectValue(body)
        )
    }

    private fun extractOutputs(
        workflowId: String,
        response: HttpResponse
    ): Pair<WorkflowContext, WorkflowContext> {
        // The same response JSON serves as the step's context data and as the input for output
        // evaluation.
        val responseJson = HttpStep.responseToJson(response)
        val contextData = WorkflowContext(responseJson)
        val outputs = evaluateOutputs(workflowId, contextData)
        return contextData to outputs
    }

    /**
     * A selector is resolved against the context; otherwise static extension values are converted
     * and resolved. Either way the result must be a JSON object, or a ContractException is thrown.
     */
    private fun buildExtensions(workflow: ArazzoWorkflow, context: WorkflowContext): JSONObjectValue? {
        val extensionValues = graphqlOperation.requestExtensions
        val selector = graphqlOperation.extensionsSelector
        // Setting both sources is rejected before any resolving happens.
        if (extensionValues != null && selector != null) {
            throw ContractException("GraphQL operation cannot define both 'extensions' and 'extensionsSelector'", stepId)
        }

        val resolve: (String) -> Value = { path -> context.lookupValue(path, workflow.workflowId) }
        return when {
            selector != null -> defaultEvaluator.resolve(selector.toValue(), resolve)
            // This return leaves the function with null, so the object check below is skipped when
            // no extensions exist.
            extensionValues == null -> return null
            else -> JSONObjectValue(extensionValues.mapValues { it.value.toValue() }).let { defaultEvaluator.resolve(it, resolve) }
        }.let { it as? JSONObjectValue ?: throw ContractException("GraphQL extensions must resolve to an object", stepId) }
    }

    /**
     * buildOperation runs at most once per instance, on the first resolver access; a copy gets its
     * own lazy and builds again.
     */
    private val resolverLazy = lazy { with(apiData.buildOperation(this)) { resolver } }

    override val isLenient: Boolean get() = executed
    private var executed: Boolean = false

    override val resolver: Resolver get() = resolverLazy.value

    override val stepDefinition: SourceAdapter<*, *> get() = apiData

    companion object {
        /**
         * One PlaceholderResolver is shared by all GraphQLStep instances.
         */
        private val defaultEvaluator: PlaceholderResolver = PlaceholderResolver()
    }
}
