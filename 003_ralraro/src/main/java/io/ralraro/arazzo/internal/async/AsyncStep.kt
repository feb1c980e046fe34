/*
 * Runs one asynchronous messaging step of a workflow, either sending a message built from the
 * step's request body and parameters or waiting to receive one. execute resolves the step to an
 * operation through apiData, creates a scenario API for it, and dispatches on action. Both paths
 * record timestamps and hand any thrown error to build as a failure. Otherwise they wrap the
 * message as a JSON object under "message" with "header" and "payload", resolve outputs against
 * it, and pass everything to run. Steps are immutable data, so mergeWith and retryWithFailure
 * return copies, while one NodeMapper and one ExampleResolverContext in the companion object serve
 * every step.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.path.toValue2
import io.ralraro.arazzo.internal.runner.ExecutionContext
import io.ralraro.arazzo.internal.runner.ExecutionResult
import io.ralraro.arazzo.internal.update.ExampleResolverContext
import io.ralraro.arazzo.internal.update.NodeMapper
import io.ralraro.async.api.AsyncScenarioAPI
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.RalraroProtocol

data class AsyncStep(
    override val description: String? = null,
    override val stepId: String,
    override val operationId: String? = null,
    val channelPath: String? = null,
    override val workflowId: String? = null,
    override val requestBody: RequestBodyObject? = null,
    override val parameters: List<Parameter> = emptyList(),
    override val successCriteria: List<Criteria> = emptyList(),
    override val onSuccess: List<SuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, ArazzoExpression> = emptyMap(),
    override val apiData: AsyncApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = emptyList(),
    val action: StepObjectAction,
    val correlationId: ExpressionOrValue? = null,
    override val protocol: RalraroProtocol = apiData.runner.config.protocol
) : ArazzoStep {
    /**
     * Fixed at construction from action: receive steps count as optional, send steps do not.
     */
    override val isOptional: Boolean = action == StepObjectAction.Receive

    /**
     * Reuses channelPath, so it is null whenever channelPath is.
     */
    override val sourceRef: String? = channelPath

    /**
     * The specification's resolver is read only on the first access of resolver3 and then cached
     * for this instance.
     */
    private val resolverLazy: Lazy<Resolver> = lazy {
        val specification = apiData.specification
        specification.resolver
    }

    override val resolver3: Resolver
        get() = resolverLazy.value

    // Adds inherited parameters and actions; entries already on this step win on name clashes
    override fun mergeWith(
        parameters: List<Parameter>,
        onSuccess: List<SuccessAction>,
        onFailure: List<FailureAction>
    ): ArazzoStep {
        // distinctBy keeps the first occurrence, which also collapses duplicates inside the
        // inherited lists: own [a] plus inherited [a, b, b] gives [own a, first b], with own
        // entries kept in front.
        return copy(
            parameters = this.parameters.plus(parameters).distinctBy { it.name },
            onSuccess = this.onSuccess.plus(onSuccess).distinctBy { it.name },
            onFailure = this.onFailure.plus(onFailure).distinctBy { it.name }
        )
    }

    override fun execute(workflow: ArazzoWorkflow, context: ExecutionContext): ExecutionResult {
        // apiData must implement StepResolver and the resolved object must be an OperationDTO, or
        // a ClassCastException is thrown; this runs outside any runCatching, so it reaches the
        // caller instead of becoming a failed result.
        val operation = (apiData as StepResolver).resolve(this) as OperationDTO
        val scenario = apiData.createScenarioApi(operation, apiData.runner)

        // The when has no else branch, so it compiles only while Send and Receive cover every
        // StepObjectAction; a new value needs a branch here.
        return when (action) {
            StepObjectAction.Send -> sendStep(workflow, scenario, context)
            StepObjectAction.Receive -> receiveStep(workflow, scenario, context)
        }
    }

    // Re-adds the matching failure action with one retry fewer
    override fun retryWithFailure(failureAction: Action): AsyncStep {
        if (failureAction !is FailureAction) throw ContractException("Action is not a failure action", stepId)
        if (onFailure.none { it.name == failureAction.name } ) throw ContractException("Failure Action not found", stepId)
        // The passed-in action, not the stored one, supplies the new limit, and the replacement
        // moves to the end: [retryA(3), log] with retryA(3) becomes [log, retryA(2)].
        val newActions = onFailure.filter { it.name != failureAction.name }.plus(failureAction.copy(retryLimit = failureAction.retryLimit - 1))
        return copy(onFailure = newActions)
    }

    private fun sendStep(
        workflow: ArazzoWorkflow,
        scenario: AsyncScenarioAPI,
        context: ExecutionContext
    ): ExecutionResult {
        // Failures while resolving the payload or headers become a failed result with no request
        // type or request time recorded.
        val requestBuilder = runCatching {
            buildMessage(context)
        }

        val buildError = requestBuilder.exceptionOrNull()
        if (buildError != null) {
            consoleLog(exceptionCauseMessage(buildError))
            return build(
                workflow = workflow,
                result = Result.Failure(exceptionCauseMessage(buildError)),
                context = context
            )
        }

        val requestBody = requestBuilder.getOrThrow()
        // Taken after the message is built, so the recorded interval covers only the send.
        val requestTime = System.currentTimeMillis()

        val response = runCatching {
            scenario.sendMessage(requestBody, false)
        }

        val sendError = response.exceptionOrNull()
        if (sendError != null) {
            consoleLog(exceptionCauseMessage(sendError))
            return build(
                workflow = workflow,
                result = Result.Failure(exceptionCauseMessage(sendError)),
                context = context,
                requestType = RequestType.Message(requestBody),
                requestTime = requestTime
            )
        }

        val responseData = response.getOrThrow()
        val responseTime = System.currentTimeMillis()

        // A non-success result from the scenario is passed straight to build, skipping toDataPair
        // and run.
        if (!responseData.isSuccess()) {
            return build(
                workflow = workflow,
                result = responseData,
                context = context,
                requestType = RequestType.Message(requestBody),
                requestTime = requestTime,
                responseType = null,
                responseTime = responseTime
            )
        }

        // No reply is captured on a send, so outputs are resolved against the message that was
        // sent and responseType stays null.
        val (requestContext, responseContext) = toDataPair(requestBody)

        return run(
            workflow = workflow,
            context = context,
            requestContext = requestContext,
            responseContext = responseContext,
            requestType = RequestType.Message(requestBody),
            requestTime = requestTime,
            responseType = null,
            responseTime = responseTime
        )
    }

    private fun receiveStep(
        workflow: ArazzoWorkflow,
        scenario: AsyncScenarioAPI,
        context: ExecutionContext
    ): ExecutionResult {
        val requestTime = System.currentTimeMillis()
        // Null when the step has no correlationId; otherwise context references inside it are
        // resolved before it is passed to receiveMessage.
        val correlationId = correlationId?.toValue()?.let {
            defaultHeader.resolveValue(it) { contextValue -> context.getValue(contextValue) }
        }
        val response = runCatching {
            // Falls back to 6000 when the step sets no timeout.
            scenario.receiveMessage(correlationId, timeout ?: 6000L)
        }

        val receiveError = response.exceptionOrNull()
        if (receiveError != null) {
            consoleLog(exceptionCauseMessage(receiveError))
            // The response time is still recorded on failure so the elapsed wait is reported, but
            // neither request nor response type is set.
            val responseTime = System.currentTimeMillis()
            return build(
                workflow = workflow,
                result = Result.Failure(exceptionCauseMessage(receiveError)),
                context = context,
                requestTime = requestTime,
                responseTime = responseTime
            )
        }

        val responseData = response.getOrThrow()
        val responseTime = System.currentTimeMillis()
        // The received message both feeds the outputs and is reported below as the response.
        val (requestContext, responseContext) = toDataPair(responseData)

        return run(
            workflow = workflow,
            context = context,
            requestContext = requestContext,
            responseContext = responseContext,
            requestType = null,
            requestTime = requestTime,
            responseType = ResponseType.Message(responseData),
            responseTime = responseTime
        )
    }

    /**
     * Returns the context built over the message paired with the outputs resolved from it; a null
     * message yields an empty JSON object, so output expressions find no data.
     */
    private fun toDataPair(message: MessageValueDTO?): Pair<ExecutionContext, ExecutionContext> {
        val jsonData = message?.let { messageToValue(it) } ?: JSONObjectValue(emptyMap())
        val data = ExecutionContext(jsonData)
        return data to resolveOutputs(data)
    }
    fun messageToValue(message: MessageValueDTO): JSONObjectValue {
        // Headers {id: 1} and payload P give {"message": {"header": {id: 1}, "payload": P}};
        // expressions that read the message depend on these key names.
        return JSONObjectValue(mapOf("message" to JSONObjectValue(mapOf("header" to message.headers.toValue2(), "payload" to message.payload))))
    }

    private fun buildMessage(context: ExecutionContext): MessageValueDTO {
        // With no request body the payload is NoBodyValue.
        val payload = requestBody?.resolvePayload() ?: NoBodyValue
        val resolvedPayload = defaultHeader.resolveValue(payload){ contextValue -> context.getValue(contextValue) }
        // Headers start as an empty JSON object and each parameter, its value resolved against the
        // context, is written at the path named by the parameter's name.
        val resolvedHeaders = parameters.fold(JSONObjectValue()) { jsonValue, parameter ->
            val resolvedParameter = defaultHeader.resolveValue(parameter.value.toValue()){ contextValue -> context.getValue(contextValue) }

            // Any result other than a JSONObjectValue throws here, which sendStep's runCatching
            // turns into a failed result.
            defaultFields.updateAtPath(jsonValue, parameter.name, resolvedParameter) as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        }
        return MessageValueDTO(resolvedHeaders.jsonObject, resolvedPayload)
    }

    companion object {
        /**
         * Single instances shared by every AsyncStep.
         */
        private val defaultFields = NodeMapper()
        private val defaultHeader = ExampleResolverContext()
    }
}
