/*
 * Sends or receives a single message on an async channel as one step of an Arazzo workflow, and
 * records the outcome as an ExecutionResult. execute resolves the executor and operation from
 * apiData, builds a scenario API and branches on action. Send builds headers and payload from
 * parameters and requestBody, resolving placeholders against the workflow context. Receive
 * resolves an optional correlation id and then waits for a message. In both branches the message
 * is wrapped into a context, outputs are evaluated against it and executeStep builds the result,
 * while failures along the way become failed results instead of escaping.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.conversion.toValue
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.update.PlaceholderResolver
import io.ralraro.arazzo.internal.update.ValueUpdater
import io.ralraro.async.api.AsyncScenarioAPI
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.license.core.RalraroProtocol

data class AsyncStep(
    override val description: String? = null,
    override val stepId: String,
    val operationId: String? = null,
    val channelPath: String? = null,
    override val workflowId: String? = null,
    val requestBody: RequestBodyObject? = null,
    override val parameters: List<StepParameter> = emptyList(),
    override val successCriteria: List<Criteria> = emptyList(),
    override val onSuccess: List<ArazzoSuccessAction> = emptyList(),
    override val onFailure: List<FailureAction> = emptyList(),
    override val outputs: Map<String, OutputValue> = emptyMap(),
    val apiData: AsyncApiData,
    override val timeout: Long? = null,
    override val dependsOn: List<String>? = null,
    val action: StepObjectAction,
    val correlationId: ArazzoValue? = null,
    override val protocol: RalraroProtocol = apiData.executor.protocol.protocol
) : ArazzoStep {
    /**
     * Only Receive steps are lenient; Send steps are not.
     */
    override val isLenient: Boolean = action == StepObjectAction.Receive

    /**
     * Lazy, so the specification's resolver is looked up only when something first reads it.
     */
    override val resolver: Resolver by lazy {
        apiData.specification.resolver
    }

    override fun withActions(
        parameters: List<StepParameter>,
        onSuccess: List<ArazzoSuccessAction>,
        onFailure: List<FailureAction>
    ): ArazzoStep {
        // Existing entries come before the passed ones, and distinctBy keeps the first entry for
        // each name, so this step's own entries win. For example, a local parameter "id" with
        // value 1 and a passed "id" with value 2 leave only the one with value 1.
        return copy(
            parameters = (this.parameters + parameters).distinctBy { it.name },
            onSuccess = (this.onSuccess + onSuccess).distinctBy { it.name },
            onFailure = (this.onFailure + onFailure).distinctBy { it.name }
        )
    }

    override val stepDefinition: SourceAdapter<*, *>
        get() = apiData

    override fun withReference(reference: FlowAction): AsyncStep {
        // As for the other steps: the failure action must be listed by name, and it moves to the
        // end with one retry fewer.
        if (reference !is FailureAction) throw ContractException("Action is not a failure action", stepId)
        if (onFailure.none { it.name == reference.name }) throw ContractException("Failure Action not found", stepId)
        // The appended entry is a copy of reference, not of the stored action, so fields of the
        // stored entry that differ are dropped. A retryLimit of 3 becomes 2.
        return copy(onFailure = onFailure.filterNot { it.name == reference.name } + reference.copy(retryLimit = reference.retryLimit - 1))
    }

    override fun forWorkflow(workflowId: String, stepReference: String?): AsyncStep =
        copy(dependsOn = resolveDependsOn(workflowId, stepReference))

    override fun execute(workflow: ArazzoWorkflow, context: WorkflowContext, settings: ArazzoSettings): ExecutionResult {
        // Failures while getting the executor or resolving the operation are logged and returned
        // as a failed result. createScenario on the next line is not guarded this way.
        val executor = runCatching { apiData.executor }.getOrElse { return failedExecution(workflow, context, it) }
        val operation = runCatching { apiData.resolveOperation(this) }.getOrElse { return failedExecution(workflow, context, it) }
        val api = apiData.createScenario(operation, executor)

        return when (action) {
            StepObjectAction.Send -> sendMessage(workflow, api, context)
            StepObjectAction.Receive -> receiveMessage(workflow, api, context)
        }
    }

    /**
     * The result carries only the cause message, with no request, response or timestamps.
     */
    private fun failedExecution(workflow: ArazzoWorkflow, context: WorkflowContext, error: Throwable): ExecutionResult {
        val message = exceptionCauseMessage(error)
        consoleLog(message)
        return buildResult(workflow, Result.Failure(message), context)
    }

    // Replaces the matching failure action with a copy whose retry limit is decremented
    fun consumeRetry(action: FlowAction): AsyncStep {
        if (action !is FailureAction) throw ContractException("Action is not a failure action", stepId)
        // Throws when no failure action has the same name. Otherwise it gives the same result as
        // withReference.
        onFailure.find { it.name == action.name } ?: throw ContractException("Failure Action not found", stepId)
        return copy(onFailure = onFailure.filter { it.name != action.name }.plus(action.copy(retryLimit = action.retryLimit - 1)))
    }

    fun withDependsOn(name: String, value: String?): AsyncStep {
        return copy(dependsOn = resolveDependsOn(name, value))
    }

    private fun sendMessage(
        workflow: ArazzoWorkflow,
        api: AsyncScenarioAPI,
        context: WorkflowContext
    ): ExecutionResult {
        // A build failure is returned before any timestamp is taken, so the result has no request
        // type or times.
        val message = runCatching { buildMessage(workflow, context) }.getOrElse {
            consoleLog(exceptionCauseMessage(it))
            return buildResult(workflow, Result.Failure(exceptionCauseMessage(it)), context)
        }
        // Taken after the message is built, so the recorded span covers only the send call.
        val requestTimestamp = System.currentTimeMillis()
        val executionResult = runCatching { api.sendMessage(message, false) }.getOrElse {
            consoleLog(exceptionCauseMessage(it))
            return buildResult(
                workflow = workflow,
                result = Result.Failure(exceptionCauseMessage(it)),
                context = context,
                requestType = RequestType.Message(message),
                requestTime = requestTimestamp
            )
        }
        val executionTimestamp = System.currentTimeMillis()
        // A send that ran but did not succeed keeps both timestamps, yet outputs are not
        // evaluated.
        if (!executionResult.isSuccess()) return buildResult(
            workflow = workflow,
            result = executionResult,
            context = context,
            requestType = RequestType.Message(message),
            requestTime = requestTimestamp,
            responseTime = executionTimestamp
        )

        // Outputs are evaluated against the message that was sent, because a send has no response
        // message.
        val (requestContext, responseContext) = splitMessage(workflow.workflowId, message)
        return executeStep(
            workflow = workflow,
            context = context,
            inputs = requestContext,
            outputs = responseContext,
            requestType = RequestType.Message(message),
            requestTime = requestTimestamp,
            responseType = null,
            responseTime = executionTimestamp
        )
    }

    private fun receiveMessage(
        workflow: ArazzoWorkflow,
        api: AsyncScenarioAPI,
        context: WorkflowContext
    ): ExecutionResult {
        val requestTimestamp = System.currentTimeMillis()
        val receiveResolver: (String) -> Value = { given ->
            resolveReceiveValue(context, workflow, given)
        }
        val resolvedCorrelationValue = runCatching {
            // With no correlationId this stays null and receiveMessage gets null. A failure while
            // resolving returns before anything is received.
            correlationId?.toValue()?.let { valueResolver.resolve(it, receiveResolver) }
        }.getOrElse { return failedExecution(workflow, context, it) }
        // A null step timeout falls back to 6000.
        val message = runCatching { api.receiveMessage(resolvedCorrelationValue, timeout ?: 6000L) }.getOrElse {
            consoleLog(exceptionCauseMessage(it))
            // On failure there is no request or response type, only the two timestamps.
            val executionTimestamp = System.currentTimeMillis()
            return buildResult(
                workflow = workflow,
                result = Result.Failure(exceptionCauseMessage(it)),
                context = context,
                requestType = null,
                requestTime = requestTimestamp,
                responseType = null,
                responseTime = executionTimestamp
            )
        }

        val executionTimestamp = System.currentTimeMillis()
        // The received message may be null, in which case the context is an empty object.
        val (requestContext, responseContext) = splitMessage(workflow.workflowId, message)

        return executeStep(
            workflow = workflow,
            context = context,
            inputs = requestContext,
            outputs = responseContext,
            requestType = null,
            requestTime = requestTimestamp,
            responseType = ResponseType.Message(message),
            responseTime = executionTimestamp
        )
    }

    private fun splitMessage(
        workflowId: String,
        dto: MessageValueDTO?
    ): Pair<WorkflowContext, WorkflowContext> {
        // A null DTO gives an empty object, so output expressions are evaluated against a context
        // that holds nothing.
        val jsonObject = dto?.toJsonObject() ?: JSONObjectValue(emptyMap())
        val requestContext = WorkflowContext(jsonObject)
        val responseContext = evaluateOutputs(workflowId, requestContext)
        return requestContext to responseContext
    }

    /**
     * Builds {"message": {"header": headers, "payload": payload}}. The key is the singular
     * "header", so expressions must use message.header and message.payload.
     */
    fun MessageValueDTO.toJsonObject(): JSONObjectValue {
        return JSONObjectValue(
            mapOf(
                "message" to JSONObjectValue(
                    mapOf(
                        "header" to this.headers.toValue(),
                        "payload" to this.payload
                    )
                )
            )
        )
    }

    private fun buildMessage(workflow: ArazzoWorkflow, context: WorkflowContext): MessageValueDTO {
        val parameterResolver: (String) -> Value = { given -> resolveSendValue(context, workflow, given) }
        // With no request body, NoBodyValue is still passed through placeholder resolution.
        val payload = requestBody?.resolvePayload() ?: NoBodyValue
        val payloadValue = valueResolver.resolve(payload, parameterResolver)
        // Headers start as an empty object, and each parameter's resolved value is set at the path
        // given by its name. For example, parameters "a" and "b" give an object with keys a and b.
        val headers = parameters
            .fold(initial = JSONObjectValue()) { acc, parameter ->
                val updated = objectMerger.setAtPath(
                    value = acc,
                    path = parameter.name,
                    newValue = valueResolver.resolve(parameter.value.toValue(), parameterResolver)
                )
                // A non-object result throws here. sendMessage catches this through runCatching
                // and turns it into a failed result.
                updated as? JSONObjectValue
                    ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
            }.jsonObject

        return MessageValueDTO(
            headers = headers,
            payload = payloadValue
        )
    }

    companion object {
        /**
         * Looks up the placeholder expression in the context, scoped to the current workflow's id.
         */
        private fun resolveSendValue(context: WorkflowContext, workflow: ArazzoWorkflow, given: String): Value {
            return context.lookupValue(given, workflow.workflowId)
        }

        /**
         * Same lookup as resolveSendValue, used for correlation ids on Receive.
         */
        private fun resolveReceiveValue(context: WorkflowContext, workflow: ArazzoWorkflow, given: String): Value {
            return context.lookupValue(given, workflow.workflowId)
        }

        /**
         * Held in the companion object, so all steps share one resolver and one updater.
         */
        private val valueResolver = PlaceholderResolver()
        private val objectMerger = ValueUpdater()
    }
}
