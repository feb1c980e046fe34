/*
 * Sends HTTP, GraphQL, async and gRPC mock callbacks through one step handler per workflow step
 * and forwards the resulting workflow events to the hooks. Each callback asks the handlers of its
 * protocol for an event and treats a null as no match. When nothing matches, one unmatched event
 * is sent in place of any match.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.stub.listener.MockEvent

internal class MockEventDispatcher(
    group: ActionGroup,
    val hooks: List<WorkFlowMockHook>
) : CombinedMockListener {
    /**
     * Built once, when the dispatcher is constructed. It holds one handler per step across all
     * workflows, in spec order.
     */
    private val handlers = group.steps.flatMap { workflow ->
        workflow.steps.map { step -> handlerFor(workflow, step) }
    }

    /**
     * The when has no else branch, so the compiler requires these four cases to cover every
     * ArazzoStep subtype.
     */
    private fun handlerFor(workflow: ArazzoWorkflow, step: ArazzoStep): WorkflowEventHandler<*> = when (step) {
        is HttpStep -> WorkflowEventHandler.HttpEventHandler(workflow, step)
        is AsyncStep -> WorkflowEventHandler.AsyncEventHandler(workflow, step)
        is GrpcStep -> WorkflowEventHandler.GrpcEventHandler(workflow, step)
        is GraphQLStep -> WorkflowEventHandler.GraphQLEventHandler(workflow, step)
    }

    override fun onRespond(data: MockEvent) {
        // HTTP and GraphQL handlers both answer plain mock responses, and any others are skipped.
        val events = handlers.mapNotNull { when (it) {
            is WorkflowEventHandler.HttpEventHandler -> it.toWorkflowEvent(data)
            is WorkflowEventHandler.GraphQLEventHandler -> it.toWorkflowEvent(data)
            else -> null
        } }

        // Several matches without a scenario or example name are ambiguous, so they are reported as unmatched
        val bothNull = data.scenario == null && data.exampleName == null
        // Two matches with no scenario and no example name give one unmatched HTTP event. If a
        // scenario is set, both matches go through. GraphQL misses are reported through the HTTP
        // unmatched form too.
        if (events.isEmpty() || (bothNull && events.size > 1)) return notifyHooks(
            WorkflowEventHandler.HttpEventHandler.unmatchedHttpEvent(data)
        )
        events.forEach(::notifyHooks)
    }

    override fun onEvent(event: AsyncMockEvent) {
        val events = handlers.mapNotNull { handler ->
            (handler as? WorkflowEventHandler.AsyncEventHandler)?.toWorkflowEvent(event)
        }

        // Async events are not checked for ambiguity, so every matching step gets its own event.
        if (events.isNotEmpty()) events.forEach(::notifyHooks)
        else notifyHooks(WorkflowEventHandler.AsyncEventHandler.unmatchedAsyncEvent(event))
    }

    override fun onExchange(event: GrpcTestResultRecord) {
        val events = handlers.mapNotNull { handler ->
            (handler as? WorkflowEventHandler.GrpcEventHandler)?.toWorkflowEvent(event)
        }

        // Like async events, every gRPC match is forwarded, and the unmatched form is sent only
        // when no handler matches.
        if (events.isNotEmpty()) events.forEach(::notifyHooks)
        else notifyHooks(WorkflowEventHandler.GrpcEventHandler.unmatchedGrpcEvent(event))
    }

    private fun notifyHooks(event: WorkflowMockEvent) {
        hooks.onEachListener {
            it.onEvent(event)
        }
    }
}
