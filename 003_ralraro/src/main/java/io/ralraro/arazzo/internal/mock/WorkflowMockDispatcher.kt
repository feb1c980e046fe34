/*
 * Converts raw HTTP responses and async mock events into workflow events and passes them to the
 * hooks. At construction, each step of each workflow in the resolver group gets a handler for its
 * step kind. onRespond and onEvent ask the handlers of the matching kind to translate the incoming
 * event and dispatch each result. If none does, one generic event built by that handler type's
 * factory is dispatched instead.
 */
package io.ralraro.arazzo.internal.mock

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.ResolverGroup
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.stub.listener.MockEvent

class WorkflowMockDispatcher(resolverGroup: ResolverGroup, val hooks: List<WorkFlowMockHook>): CombinedMockListener {
    /**
     * The when has no else branch, so it compiles only if HttpStep and AsyncStep cover every step
     * subtype.
     */
    private val eventHandlers = resolverGroup.steps.flatMap { workflow ->
        workflow.steps.map { step ->
            when(step) {
                is HttpStep -> HttpEventHandler(workflow, step)
                is AsyncStep -> AsyncEventHandler(workflow, step)
            }
        }
    }

    override fun onRespond(data: MockEvent) {
        val events = eventHandlers.mapNotNull { (it as? HttpEventHandler)?.toWorkflowEvent(data) }
        if (events.isNotEmpty()) {
            events.forEach { dispatch(it) }
        } else {
            // No step claimed this response, so hooks still receive a generic workflow event built
            // from the raw mock event.
            dispatch(HttpEventHandler.factory.fromMockEvent(data))
        }
    }

    override fun onEvent(event: AsyncMockEvent) {
        val events = eventHandlers.mapNotNull { (it as? AsyncEventHandler)?.toWorkflowEvent(event) }
        if (events.isNotEmpty()) {
            events.forEach { dispatch(it) }
        } else {
            dispatch(AsyncEventHandler.factory.fromMockEvent(event))
        }
    }

    private fun dispatch(event: WorkflowMockEvent) {
        hooks.onEachListener { hook -> hook.onEvent(event) }
    }
}
