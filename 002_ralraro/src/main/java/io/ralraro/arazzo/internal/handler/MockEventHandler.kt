/*
 * Turns mock traffic events into WorkflowMockEvent records for one workflow step, or returns null
 * when an event does not belong to that step. The HTTP handler builds a Scenario from the step
 * once and matches a MockEvent by comparing path, method and request content type. The async
 * handler builds an operation once and matches a KafkaMockEvent by channel action, topic and
 * optional operation id. When an event matches, its request and response are converted to JSON
 * values and merged into one RunContext stored on the record. createUnknown builds a record with
 * "Unknown" workflow and step ids for an event that is not tied to any step.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.Workflow
import io.ralraro.arazzo.internal.flow.RunContext
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.kafka.mock.KafkaMockEvent
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent

internal sealed interface MockEventHandler<T> {
    val workflow: Workflow
    val stepDef: ArazzoStep
    fun toWorkflowEvent(event: T): WorkflowMockEvent?

    data class HttpEventHandler(
        override val workflow: Workflow,
        val step: HttpStep
    ) : MockEventHandler<MockEvent> {
        override val stepDef: ArazzoStep get() = step
        // Built once per handler, so each match only compares route fields and does not rebuild
        // the scenario per event.
        private val scenario: Scenario = step.apiData.buildScenario(step)

        override fun toWorkflowEvent(event: MockEvent): WorkflowMockEvent? {
            return buildEvent(event)
        }

        fun buildEvent(event: MockEvent): WorkflowMockEvent? {
            if (!matches(event))
                return null

            val requestContext = RunContext(step.requestToValue(event.request))
            // A missing response becomes an empty JSON object, so the merge always has a
            // right-hand context even for request-only events.
            val responseContext = RunContext(event.response?.let { step.responseToValue(it) } ?: JSONObjectValue())
            return WorkflowMockEvent(
                event.name,
                workflow.workflowId,
                step.stepId,
                event.details,
                event.request.toLogString(),
                event.requestTime,
                event.response?.toLogString(),
                event.responseTime,
                event.result,
                requestContext.merge(responseContext)
            )
        }

        private fun matches(event: MockEvent): Boolean {
            // An event with no scenario never matches, so it gets null here rather than a record.
            val eventScenario = event.scenario ?: return false
            return isSameRoute(scenario, eventScenario)
        }

        // A step without a request content type matches any content type on the same path and method
        private fun isSameRoute(a: Scenario, b: Scenario) =
            a.path == b.path && a.method == b.method && (a.requestContentType == null || a.requestContentType == b.requestContentType)

        companion object {
            // The result is always MissingInSpec whatever event.result says, and the context is a
            // default RunContext with no request or response values.
            fun createUnknown(event: MockEvent): WorkflowMockEvent {
                return WorkflowMockEvent(
                    event.name,
                    "Unknown",
                    "Unknown",
                    event.details,
                    event.request.toLogString(),
                    event.requestTime,
                    event.response?.toLogString(),
                    event.responseTime,
                    TestResult.MissingInSpec,
                    RunContext()
                )
            }
        }
    }

    data class AsyncEventHandler(
        override val workflow: Workflow,
        val step: AsyncStep
    ) : MockEventHandler<KafkaMockEvent> {
        override val stepDef: ArazzoStep get() = step
        private val operation = step.operationDto.buildOperation(step)

        override fun toWorkflowEvent(event: KafkaMockEvent): WorkflowMockEvent? {
            return buildEvent(event)
        }

        fun buildEvent(event: KafkaMockEvent): WorkflowMockEvent? {
            if (!matchesAction(event)) return null
            // Only the side named by the step's action is evaluated; the other gets an empty JSON
            // object. For a Receive step, sendContext is empty and receiveContext holds the
            // response payload.
            val sendContext = evaluate(step.action == StepObjectAction.Send) { requestPayload(this, event) }
            val receiveContext = evaluate(step.action == StepObjectAction.Receive) { responsePayload(event, this) }
            return WorkflowMockEvent(
                event.name,
                workflow.workflowId,
                step.stepId,
                event.details,
                event.request.toStringLiteral(),
                event.requestTime,
                event.response?.toStringLiteral(),
                event.responseTime,
                event.result,
                sendContext.merge(receiveContext)
            )
        }

        /**
         * The when is used as an expression, so it must cover every StepObjectAction, and each
         * action goes to exactly one matcher.
         */
        private fun matchesAction(event: KafkaMockEvent): Boolean = when (step.action) {
            StepObjectAction.Send -> matchesSend(event)
            StepObjectAction.Receive -> matchesReceive(event)
        }

        // For send steps the mock's channel action is the reverse of the step's action
        private fun matchesSend(event: KafkaMockEvent): Boolean {
            val channelDto = event.channelDto
            val action = StepObjectAction.fromValue(channelDto.action.reverse().value)
            // The step matches on the operation's own topic, and a step with a null operationId
            // accepts any operation id on the channel.
            return step.action == action && channelDto.channelAddress == operation.topic && (step.operationId == null || step.operationId == channelDto.operationId)
        }

        private fun matchesReceive(event: KafkaMockEvent): Boolean {
            val channelDto = event.channelDto
            val action = StepObjectAction.fromValue(channelDto.action.value)
            // Unlike send, the action is compared without reversing, and the address must equal
            // the topic of the paired opposite operation. If oppositeDTO is null, the address is
            // compared against null.
            return step.action == action && channelDto.channelAddress == operation.oppositeDTO?.topic && (step.operationId == null || step.operationId == channelDto.operationId)
        }

        // Inactive sides contribute an empty JSON object; an active side without a payload gives a default context
        private fun evaluate(isActive: Boolean, block: () -> JSONObjectValue?): RunContext {
            if (isActive) {
                val value = block()
                return if (value != null) RunContext(value) else RunContext()
            }
            return RunContext(JSONObjectValue())
        }

        companion object {
            private fun requestPayload(handler: AsyncEventHandler, event: KafkaMockEvent): JSONObjectValue {
                return handler.step.toValue(event.request)
            }

            private fun responsePayload(event: KafkaMockEvent, handler: AsyncEventHandler): JSONObjectValue? {
                // A Kafka event without a response yields null here, which evaluate turns into a
                // default RunContext.
                return event.response?.let { handler.step.toValue(it) }
            }

            /**
             * Same shape as the HTTP variant, but the request and response are rendered with
             * toStringLiteral instead of toLogString.
             */
            fun createUnknown(event: KafkaMockEvent): WorkflowMockEvent {
                return WorkflowMockEvent(
                    event.name,
                    "Unknown",
                    "Unknown",
                    event.details,
                    event.request.toStringLiteral(),
                    event.requestTime,
                    event.response?.toStringLiteral(),
                    event.responseTime,
                    TestResult.MissingInSpec,
                    RunContext()
                )
            }
        }
    }
}
