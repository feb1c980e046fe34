/*
 * Builds a live flow diagram from mock workflow events. Each event for a workflow in the spec
 * becomes an execution record, the full record list is rendered again, and the diagram is sent to
 * every hook under the current flow name. Step outputs build up in runContext across calls. When a
 * workflow's first step arrives again, the records are cleared and the flow number goes up, but
 * runContext is kept.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.async.ArazzoSpec
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.Workflow
import io.ralraro.arazzo.internal.flow.ExecutionResult
import io.ralraro.arazzo.internal.flow.InputContext
import io.ralraro.arazzo.internal.flow.RunContext
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.DiagramRenderer
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult
import java.util.concurrent.atomic.AtomicInteger

class FlowDiagramHook(private val spec: ArazzoSpec, private val hooks: List<WorkFlowMockHook>): WorkFlowMockHook {
    /**
     * Starts at 1, so the first flow is Flow1; after two restarts, events are labelled Flow3.
     */
    private val flowCounter = AtomicInteger(1)
    /**
     * Keyed by workflowId, so a duplicate id keeps the last workflow; first() throws at
     * construction if a workflow has no steps.
     */
    private val entryPoints: Map<String, Pair<Workflow, ArazzoStep>> = spec.workflows.associateBy({ it.workflowId }) { it to it.steps.first() }
    private val records = mutableListOf<ArazzoTestResultRecord>()
    private var runContext: RunContext = RunContext()

    override fun onEvent(event: WorkflowMockEvent) {
        // Events for workflows not in the spec are dropped without rendering.
        val (workflow, step) = entryPoints[event.workflow] ?: return
        // Hitting the first step of a workflow again starts a new flow
        if (step.stepId == event.step && this.records.isNotEmpty()) {
            this.records.clear()
            flowCounter.incrementAndGet()
        }

        record(workflow, event)
        val diagram = renderDiagram()
        hooks.onEachListener {
            it.onDiagram("Flow${this.flowCounter.get()}", diagram)
        }
    }

    private fun record(workflow: Workflow, event: WorkflowMockEvent) {
        // Throws if the event's step id is not in this workflow.
        val step = workflow.steps.first { it.stepId == event.step }
        val updatedStoreWithRunContext = event.store.merge(this.runContext)
        val result = if (event.result == TestResult.Success) Result.Success() else Result.Failure(event.details)
        val actions = step.collectActions(result.isSuccess(), workflow, updatedStoreWithRunContext)
        val outputs = step.captureOutputs(updatedStoreWithRunContext)
        // Outputs are merged after actions are collected, so actions see only earlier outputs.
        this.runContext = this.runContext.merge(outputs)
        val executionResult = ExecutionResult(workflow, step, result, event.store, this.runContext, actions = actions)
        this.records.add(ArazzoTestResultRecord(InputContext("Flow${flowCounter.get()}"), executionResult, event.name))
    }

    private fun renderDiagram(): String {
        // Renders every record of the current flow on each event.
        return DiagramRenderer(this.spec, this.records).render()
    }
}
