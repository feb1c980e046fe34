/*
 * Turns incoming workflow mock events into a running record of the current flow and sends a
 * rebuilt Mermaid diagram to the wrapped hooks after each event. onEvent finds the workflow, then
 * starts a new flow if needed, then records the step, then renders the diagram, in that order. The
 * variables, the flow counter and the list of entries carry state from one event to the next.
 * Seeing the first step of a workflow again clears the entries and moves to the next flow number.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.execution.InputContext
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.MermaidFlowchart
import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult
import java.util.concurrent.atomic.AtomicInteger

internal class FlowTrackingHook(
    private val spec: ActionGroup,
    private val hooks: List<WorkFlowMockHook>
) : WorkFlowMockHook {
    /**
     * Starts at 1, so the first flow is named "Flow1". It only grows when a later flow begins.
     */
    private val flowCounter = AtomicInteger(1)
    private val flowsByName: Map<String, Pair<ArazzoWorkflow, ArazzoStep>> =
        spec.steps.associate { workflow -> workflow.workflowId to (workflow to workflow.steps.first()) }
    private val flowEntries = mutableListOf<ArazzoTestResultRecord>()
    private var variables: WorkflowContext = WorkflowContext()

    override fun onEvent(event: WorkflowMockEvent) {
        // Events whose workflow is not in the spec are dropped without any notice.
        val (workflow, step) = flowsByName[event.workflow] ?: return
        // Seeing the workflow's first step again starts a new flow
        if (step.stepId == event.step && flowEntries.isNotEmpty()) {
            flowEntries.clear()
            flowCounter.incrementAndGet()
        }

        recordStep(workflow, event)
        // The diagram is rebuilt from every entry of the current flow, not only the newest one.
        val diagram = renderDiagram()
        hooks.onEachListener { notifyDiagram(diagram, it) }
    }

    private fun recordStep(workflow: ArazzoWorkflow, event: WorkflowMockEvent) {
        // Throws NoSuchElementException if the event names a step that this workflow lacks.
        val step = workflow.steps.first { it.stepId == event.step }
        val context = event.store.merge(variables)
        // Any stub result other than Success becomes a failure that carries the event details.
        val result = if (event.stubResult == TestResult.Success) Result.Success() else Result.Failure(event.details)

        val actions = step.collectActions(result.isSuccess(), workflow, context)
        val outputs = step.evaluateOutputs(workflow.workflowId, context)
        // Step outputs are merged into the variables, so later steps and later flows can read them
        // until the hook is rebuilt.
        variables = variables.merge(outputs)

        val executionResult = ExecutionResult(
            workflow = workflow,
            step = step,
            result = result,
            stepStore = event.store,
            updatedStore = variables,
            actionResults = actions,
        )
        flowEntries.add(ArazzoTestResultRecord(InputContext("Flow${flowCounter.get()}"), executionResult, event.name))
    }

    private fun renderDiagram(): String = MermaidFlowchart(document = spec, records = flowEntries).toMermaid()

    override fun onDiagram(flowName: String, diagram: String) {
        super.onDiagram(flowName, diagram)
    }

    private fun notifyDiagram(diagram: String, hook: WorkFlowMockHook) {
        // The flow name is read when the hook is notified, so it matches the label on the entries
        // just recorded.
        hook.onDiagram("Flow${flowCounter.get()}", diagram)
    }
}
