/*
 * Runs one gRPC call as a step of an Arazzo workflow. `execute` takes the executor and RPC method
 * from `apiData` and fills the request body's placeholders from the workflow context. It then
 * sends the request and turns the outcome into an `ExecutionResult`. A failure at any stage is
 * logged and returned as a failed result rather than thrown. On success, the request and response
 * are wrapped under "request" and "response" keys and merged into one context for step evaluation,
 * while outputs are evaluated against the response alone.
 */
package io.ralraro.arazzo.internal.step

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpc.GrpcStreamingRequestBodyObject
import io.ralraro.arazzo.internal.update.PlaceholderResolver
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.model.GrpcScenarioExecutionResult
import io.ralraro.license.core.RalraroProtocol

/**
 * `apiData` serves as both the step definition and the source of the executor and RPC method
 * lookup.
 */
data class GrpcStep(
    override val description: String? = null,
    override val stepId: String,
    val rpcMethod: String,
    val requestBody: RpcRequestBody<RequestBodyObject, GrpcStreamingRequestBodyObject>? = null,
    override val workflowId: String? = null,
    override val parameters: List<StepParameter> = emptyList(),
    override val successCriteria: List<Criteria> = emptyList(),
    override val onSuccess: List<ArazzoSuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    val apiData: GrpcData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    override val protocol: RalraroProtocol = RalraroProtocol.GRPC
) : ArazzoStep {
    override val stepDefinition: SourceAdapter<*, *>
        get() = apiData

    override var isLenient: Boolean = false
        private set

    override val resolver: Resolver  get() = resolverLazy.value
    /**
     * Finding the RPC method runs on the first read of `resolver`, not at construction, so a
     * missing method only fails when the resolver is first needed.
     */
    private val resolverLazy = lazy { buildResolver(this) }

    override fun withActions(
        extraParameters: List<StepParameter>,
        extraOnSuccess: List<ArazzoSuccessAction>,
        extraOnFailure: List<FailureAction>
    ): GrpcStep = copy(
        parameters = (parameters + extraParameters).distinctBy { it.name },
        onSuccess = (onSuccess + extraOnSuccess).distinctBy { it.name },
        onFailure = (onFailure + extraOnFailure).distinctBy { it.name }
    )

    /**
     * Example: onFailure [r1(limit 3), r2] with action r1 gives [r2, r1(limit 2)]. The new limit
     * comes from the passed action, not the stored one.
     */
    override fun withReference(action: FlowAction): GrpcStep {
        if (action !is FailureAction) throw ContractException("Action is not a failure action", this.stepId)
        if (action.name !in onFailure.map { it.name }) throw ContractException("Failure Action not found", this.stepId)

        // Move the action to the end with one retry fewer left
        return this.copy(
            onFailure = onFailure.filterNot { it.name == action.name } +
                    action.copy(retryLimit = action.retryLimit - 1)
        )
    }

    override fun execute(
        workflow: ArazzoWorkflow,
        context: WorkflowContext,
        settings: ArazzoSettings
    ): ExecutionResult {
        // Failures in these first three stages produce a result with no request or timing
        // attached.
        val executor = runCatching { apiData.executor }.getOrElse {
            val message = exceptionCauseMessage(it)
            consoleLog(message)
            return buildResult(workflow, Result.Failure(message), context)
        }
        val scenario = runCatching { apiData.findRpcMethod(this) }.getOrElse {
            val message = exceptionCauseMessage(it)
            consoleLog(message)
            return buildResult(workflow, Result.Failure(message), context)
        }
        val body = runCatching { resolveRequestBody(workflow, context) }.getOrElse {
            val message = exceptionCauseMessage(it)
            consoleLog(message)
            return buildResult(workflow, Result.Failure(message), context)
        }
        val startTime = System.currentTimeMillis()
        val executionResult = runCatching {
            // `timeout` may be null and is passed through unchanged.
            scenario.sendRequestSafely(executor.host, executor.effectivePort(), this.timeout, body)
        }.getOrElse {
            val message = exceptionCauseMessage(it)
            consoleLog(message)
            val failure = Result.Failure(message)
            // Unlike the earlier stages, a send failure still reports the parsed request and
            // `startTime`.
            val grpcRequest = RequestType.Grpc(body.parseJson())
            return buildResult(workflow, failure, context, grpcRequest, startTime)
        }
        val endTime = System.currentTimeMillis()
        val grpcRequest = RequestType.Grpc(body.parseJson())
        // A non-success gRPC result is returned with the request and start time but without a
        // response or `endTime`.
        if (!executionResult.result.isSuccess()) return buildResult(workflow, executionResult.result, context, grpcRequest, startTime)

        val grpcResponse = executionResult.toResponseType()
        val requestContext = WorkflowContext(grpcRequest.toRequestJson())
        val responseContext = WorkflowContext(grpcResponse.toResponseJson())
        // Outputs see only the response context, while `executeStep` receives the merged request
        // and response context.
        val outputContext = evaluateOutputs(workflowId = workflow.workflowId, context = responseContext)
        return executeStep(
            workflow,
            context,
            requestContext.merge(responseContext),
            outputContext,
            grpcRequest,
            startTime,
            grpcResponse,
            endTime
        )
    }

    private fun resolveRequestBody(
        workflow: ArazzoWorkflow,
        context: WorkflowContext
    ): String {
        val lookup = { expression: String ->
            lookupValue(workflow, context, expression)
        }
        // No body becomes "{}". A single body has its placeholders resolved through the context
        // lookup. A streaming body fails the step.
        val value = when (val requestBody = requestBody) {
            null -> null
            is RpcRequestBody.Single<*> -> (requestBody.body as RequestBodyObject).resolvePayload()
            is RpcRequestBody.Stream<*> -> throw ContractException(
                "Streaming gRPC request bodies are not yet supported",
                stepId
            )
        }
        val resolvedBody = value?.let { defaultResolverConfig.resolve(it, lookup).toStringLiteral() }
        // This check runs after body resolution, so a placeholder error in the body is reported
        // first. Any non-empty `parameters` list fails, including parameters added by
        // `withActions`.
        if (parameters.isNotEmpty()) {
            throw ContractException("gRPC metadata parameters are not yet supported", stepId)
        }
        return resolvedBody ?: EMPTY_JSON
    }

    private fun GrpcScenarioExecutionResult.toResponseType(): ResponseType.Grpc {
        // Only a status code of 0 carries a response payload
        val value = when (status.code) {
            0 -> response.parseJson()
            else -> NullValue
        }
        return ResponseType.Grpc(body = value, status = status)
    }

    private fun RequestType.Grpc.toRequestJson(): JSONObjectValue = JSONObjectValue(mapOf("request" to toValue()))

    private fun ResponseType.Grpc.toResponseJson(): JSONObjectValue = JSONObjectValue(mapOf("response" to toValue()))

    /**
     * Builds a new `ObjectMapper` on each call and converts the parsed tree through
     * `ArazzoSupport.toValue`.
     */
    private fun String.parseJson(): Value = ArazzoSupport.toValue(ObjectMapper().readValue(this, Any::class.java))

    /**
     * Only `dependsOn` changes; every other field is copied as is.
     */
    override fun forWorkflow(stepName: String, workflowId: String?): GrpcStep = copy(
        dependsOn = resolveDependsOn(stepName, workflowId)
    )

    internal companion object {
        private const val EMPTY_JSON = "{}"
        private val defaultResolverConfig = PlaceholderResolver()

        // The resolver is the one attached to the RPC method that `apiData` matches for this step.
        private fun buildResolver(step: GrpcStep): Resolver {
            val rpcMethod = step.apiData.findRpcMethod(step)
            return rpcMethod.rpc.resolver
        }

        // Expressions are resolved in the context scoped to the current workflow's id.
        private fun lookupValue(
            workflow: ArazzoWorkflow,
            context: WorkflowContext,
            expression: String
        ): Value = context.lookupValue(expression, workflow.workflowId)
    }
}
