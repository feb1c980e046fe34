/*
 * Collects workflow mock events into numbered flows and re-renders a Mermaid flowchart after each
 * event. An event is looked up by workflow id, and its step is appended to the current flow's
 * records. Output values resolved by each step accumulate in mockState and feed later steps.
 * Reaching a workflow's first step again starts a new flow number. Hooks receive the diagram as
 * "FlowN".
 */
package io.ralraro.arazzo.internal.mock

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.ResolverGroup
import io.ralraro.arazzo.internal.diagram.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.diagram.MermaidFlowchart
import io.ralraro.arazzo.internal.runner.ExecutionContext
import io.ralraro.arazzo.internal.runner.ExecutionResult
import io.ralraro.arazzo.internal.runner.InputContext
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

internal class WorkflowMockDispatcher2(
    private val workflowSource: ResolverGroup,
    private val hooks: List<WorkFlowMockHook>,
) : WorkFlowMockHook {
    /**
     * Starts at 1, so the first flow is reported as Flow1.
     */
    private val flowCounter = java.util.concurrent.atomic.AtomicInteger(1)
    private val flowsByWorkflow: Map<String, Pair<ArazzoWorkflow, ArazzoStep>> = buildMap {
        // steps.first() throws if a workflow has no steps. A duplicate workflow id keeps the later
        // workflow.
        workflowSource.steps.forEach { workflow -> put(workflow.workflowId, workflow to workflow.steps.first()) }
    }
    private val flowEntries: MutableList<ArazzoTestResultRecord> = mutableListOf()
    private var mockState: ExecutionContext = ExecutionContext()

    override fun onEvent(event: WorkflowMockEvent) {
        // Events for unknown workflow ids are ignored. This includes the "Unknown" events built by
        // the handler fallbacks, unless some workflow uses that id.
        val (workflow, firstStep) = flowsByWorkflow[event.workflow] ?: return
        // Hitting the first step again after recorded entries starts a new flow
        if (firstStep.stepId == event.step && flowEntries.isNotEmpty()) {
            // Clears only the records. mockState is kept, so outputs from earlier flows stay
            // visible.
            flowEntries.clear()
            flowCounter.incrementAndGet()
        }
        recordEvent(workflow, event)
        val flowchart = renderDiagram()
        hooks.onEachListener { it.onDiagram("Flow${flowCounter.get()}", flowchart) }
    }

    private fun recordEvent(workflow: ArazzoWorkflow, event: WorkflowMockEvent) {
        // Throws if the event's step id is not one of the workflow's steps.
        val step = workflow.steps.first { it.stepId == event.step }
        val mergedContext = event.store.merge(mockState)
        // Any stub result other than Success becomes a failure carrying the event details.
        val stubResult = if (event.stubResult == TestResult.Success) Result.Success() else Result.Failure(event.details)
        val actions = step.collectActions(stubResult.isSuccess(), workflow, mergedContext)
        val updates = step.resolveOutputs(mergedContext)
        // The step's resolved outputs are folded into the shared state before it is recorded as
        // the response.
        mockState = mockState.merge(updates)
        val result = ExecutionResult(
            workflowId = workflow,
            step = step,
            result = stubResult,
            request = event.store,
            response = mockState,
            actions = actions
        )
        flowEntries += ArazzoTestResultRecord(
            context = InputContext(workflowName = "Flow${flowCounter.get()}"),
            result = result,
            name = event.name
        )
    }

    private fun renderDiagram(): String {
        // Renders every record of the current flow each time, not just the latest event.
        return MermaidFlowchart(workflowSource, flowEntries).render()
    }
}
