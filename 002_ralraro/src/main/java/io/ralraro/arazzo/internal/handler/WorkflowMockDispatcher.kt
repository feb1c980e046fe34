/*
 * Turns raw HTTP and Kafka mock events into workflow events and passes them to every hook. One
 * handler is built for each step of each workflow. An incoming event goes to every handler of the
 * matching kind, and each non-null result is dispatched. If nothing matches, a single fallback
 * event is dispatched instead.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.async.ArazzoSpec
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.kafka.mock.KafkaMockEvent
import io.ralraro.stub.listener.MockEvent

class WorkflowMockDispatcher(spec: ArazzoSpec, val hooks: List<WorkFlowMockHook>): MockEventListenerSet {
    /**
     * Handlers keep spec order, workflows then steps, so matched events are dispatched in that
     * order.
     */
    private val handlers: List<MockEventHandler<*>> = spec.workflows.flatMap { workflow ->
        workflow.steps.map {
            when (it) {
                is HttpStep -> MockEventHandler.HttpEventHandler(workflow, it)
                is AsyncStep -> MockEventHandler.AsyncEventHandler(workflow, it)
            }
        }
    }

    override fun onRespond(data: MockEvent) {
        val httpHandlers = handlers.mapNotNull { it as? MockEventHandler.HttpEventHandler }
        // An event matching several steps is dispatched once per match; the run branch fires only
        // on an empty list, because forEach returns non-null Unit.
        httpHandlers.mapNotNull { handler -> handler.buildEvent(data) }.takeIf { it.isNotEmpty() }?.forEach { event -> dispatch(event) } ?: run {
            val event = MockEventHandler.HttpEventHandler.createUnknown(data)
            dispatch(event)
        }
    }

    override fun onEvent(event: KafkaMockEvent) {
        val asyncHandlers = handlers.mapNotNull { it as? MockEventHandler.AsyncEventHandler }
        // Same rule for Kafka messages, but the fallback comes from create, not createUnknown.
        asyncHandlers.mapNotNull { handler -> handler.buildEvent(event) }.takeIf { it.isNotEmpty() }?.forEach { mockEvent -> dispatch(mockEvent) } ?: run {
            val mockEvent = MockEventHandler.AsyncEventHandler.create(event)
            dispatch(mockEvent)
        }
    }

    private fun dispatch(event: WorkflowMockEvent) {
        hooks.onEachListener { it.onEvent(event) }
    }
}
