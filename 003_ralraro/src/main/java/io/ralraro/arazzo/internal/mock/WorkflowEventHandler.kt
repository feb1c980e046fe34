/*
 * Turns raw HTTP and async mock events into workflow mock events bound to one workflow step. Each
 * handler resolves its step's API data once, when it is built. Its convert method then checks
 * whether an incoming event belongs to that step and returns null when it does not. On a match it
 * builds a WorkflowMockEvent whose store merges values taken from the request and the response.
 * The companion builders wrap events that no step claims, labelling workflow and step "Unknown"
 * and giving them an empty store.
 */
package io.ralraro.arazzo.internal.mock

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.runner.ExecutionContext
import io.ralraro.async.api.OperationDTO
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent

internal sealed interface WorkflowEventHandler<T> {
    val workflow: ArazzoWorkflow
    val step: ArazzoStep

    fun convert(event: T): WorkflowMockEvent?

    data class HttpEventHandler(override val workflow: ArazzoWorkflow, override val step: HttpStep) : WorkflowEventHandler<MockEvent> {
        // Resolved once per handler instance, so every convert call compares against the same
        // scenario.
        private val scenario: Scenario = step.apiData.resolve(step)

        override fun convert(event: MockEvent): WorkflowMockEvent? {
            // A null here tells the caller this handler does not own the event, so it can try the
            // next handler or fall back to fromMockEvent.
            if (!matchesScenario(event)) return null
            val requestData = ExecutionContext(step.requestToValue(event.request))
            // When the event has no response, an empty JSON object stands in, so the merge below
            // still gets a context and the store holds only request values.
            val responseContext = ExecutionContext(event.response?.let { step.responseToValue(it) } ?: JSONObjectValue())
            return WorkflowMockEvent(
                name = event.name,
                workflow = workflow.workflowId,
                step = step.stepId,
                details = event.details,
                stubResult = event.stubResult,
                requestType = RequestType.Http(event.request),
                requestTime = event.requestTime,
                responseType = event.response?.let { ResponseType.Http(it) },
                responseTime = event.responseTime,
                requestResult = event.result,
                store = requestData.merge(responseContext)
            )
        }

        // An event that carries no scenario never matches any step.
        private fun matchesScenario(event: MockEvent) = event.scenario?.let { scenario.scenariosMatch(it) } ?: false

        // A content type left unset on this step's scenario accepts any request content type
        private fun Scenario.scenariosMatch(other: Scenario): Boolean {
            // Path and method must match exactly. For example, a step whose scenario has a null
            // content type matches a request with any content type, as long as path and method
            // agree.
            return path == other.path && this.method == other.method && (this.requestContentType == null || this.requestContentType == other.requestContentType)
        }

        companion object {
            /**
             * Always stamps the result as MissingInSpec, whatever stub result the event itself
             * carried.
             */
            fun fromMockEvent(event: MockEvent): WorkflowMockEvent =
                WorkflowMockEvent(
                    name = event.name,
                    workflow = "Unknown",
                    step = "Unknown",
                    details = event.details,
                    stubResult = TestResult.MissingInSpec,
                    requestType = RequestType.Http(event.request),
                    requestTime = event.requestTime,
                    responseType = event.response?.let { ResponseType.Http(it) },
                    responseTime = event.responseTime,
                    requestResult = event.result,
                    store = ExecutionContext()
                )
        }
    }

    data class AsyncEventHandler(override val workflow: ArazzoWorkflow, override val step: AsyncStep): WorkflowEventHandler<AsyncMockEvent> {
        /**
         * Resolved once per handler. Send steps match against its topic, and Receive steps against
         * its opposite's topic.
         */
        private val operation: OperationDTO = step.apiData2.resolve(step)

        override fun convert(event: AsyncMockEvent): WorkflowMockEvent? {
            if (!matchesEvent(event)) return null
            // Only Send steps take values from the request message, and only Receive steps take
            // values from the response. The other side is stored as an empty object.
            val requestData = contextWhen(step.action == StepObjectAction.Send) { step.messageToValue(event.request) }
            val responseData = contextWhen(step.action == StepObjectAction.Receive) { event.response?.let { step.messageToValue(it) } }
            return WorkflowMockEvent(
                name = event.name,
                workflow = workflow.workflowId,
                step = step.stepId,
                details = event.details,
                stubResult = event.stubResult,
                requestType = RequestType.Message(event.request),
                requestTime = event.requestTime,
                responseType = event.response?.let { ResponseType.Message(it) },
                responseTime = event.responseTime,
                requestResult = event.result,
                store = requestData.merge(responseData)
            )
        }

        /**
         * A step with no operationId accepts any operation on the matching channel.
         */
        private fun matchesEvent(event: AsyncMockEvent): Boolean {
            return when (step.action) {
                StepObjectAction.Send -> {
                    // The event's channel action is reversed before comparing. An event recorded
                    // from the opposite side therefore counts as a Send.
                    val action = StepObjectAction.fromValue(event.channelDto.action.reverse().value)
                    val channelDto = event.channelDto
                    step.action == action && channelDto.channelAddress == operation.topic &&
                            (step.operationId == null || step.operationId == channelDto.operationId)
                }
                StepObjectAction.Receive -> {
                    val action = StepObjectAction.fromValue(event.channelDto.action.value)
                    val channelDto = event.channelDto
                    // If the operation has no opposite, the address is compared with null. This
                    // fails for any event with a non-null channel address.
                    step.action == action && channelDto.channelAddress == operation.oppositeDTO?.topic &&
                            (step.operationId == null || step.operationId == channelDto.operationId)
                }
            }
        }

        // Uses the provided value only when the condition holds; otherwise an empty JSON object
        private fun contextWhen(condition: Boolean, provider: () -> JSONObjectValue?): ExecutionContext {
            if (condition) {
                // A true condition with a null value gives the no-argument context, not an
                // explicitly empty JSON object.
                return provider()?.let { ExecutionContext(it) } ?: ExecutionContext()
            }
            return ExecutionContext(JSONObjectValue())
        }

        companion object {
            /**
             * Unlike fromMockEvent, this keeps the event's own stub result.
             */
            fun fromAsyncEvent(event: AsyncMockEvent): WorkflowMockEvent {
                return WorkflowMockEvent(
                    name = event.name,
                    workflow = "Unknown",
                    step = "Unknown",
                    details = event.details,
                    stubResult = event.stubResult,
                    requestType = RequestType.Message(event.request),
                    requestTime = event.requestTime,
                    responseType = event.response?.let { ResponseType.Message(it) },
                    responseTime = event.responseTime,
                    requestResult = event.result,
                    store = ExecutionContext()
                )
            }
        }
    }
}
