/*
 * Draws an Arazzo document's workflows, steps and onSuccess/onFailure actions as a Mermaid
 * flowchart, marking it with recorded run results. toMermaid writes the Start and End nodes, then
 * renderDocument walks the workflows in dependency order, renderWorkflow walks each workflow's
 * steps, and renderStep and renderAction emit the nodes and links. Every link line goes through
 * renderOutcomeLink or renderEdge, or is one of the two direct links in renderDocument and
 * renderWorkflow, and each adds exactly one entry to linkStyles. Mermaid numbers links by the
 * order they appear, so toMermaid can address each link by its index in that list. Links the run
 * took are drawn thick and the others dotted; a taken link whose expectation check fails is drawn
 * red.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.Expectation
import io.ralraro.arazzo.internal.execution.FlowControl
import io.ralraro.arazzo.internal.execution.SpecificationLoader
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.report.OutputStyle.NoStyle
import io.ralraro.arazzo.internal.report.OutputStyle.Style as StyleSet
import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ActionType
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.FailureAction
import io.ralraro.arazzo.internal.step.FlowAction
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.reporter.model.TestResult

/**
 * workflowFilter, when set, limits the records to those whose specId equals it; records are
 * searched from the end, so later records win.
 */
class MermaidFlowchart(
    private val workflowFilter: String? = null,
    private val document: ActionGroup,
    private val records: List<ArazzoTestResultRecord>
) {
    /**
     * Entry i styles the i-th link emitted, so entries must be added once per link line and in
     * emission order, or later overrides land on the wrong link.
     */
    private val linkStyles: MutableList<OutputStyle> = mutableListOf()

    /**
     * prependIndent indents every line of a multi-line block, not only the first.
     */
    private fun StringBuilder.appendIndented(s: String): StringBuilder = appendLine(s.prependIndent())

    /**
     * direction goes straight into the header, so any Mermaid direction such as "TD" or "LR"
     * works.
     */
    fun toMermaid(direction: String = "TD"): String {
        val sb = StringBuilder()
        sb.appendLine("flowchart $direction")
        sb.appendIndented("Start((Start))")
        sb.appendIndented("End((End))")

        sb.appendIndented(renderDocument(document))

        // Sets the base stroke for all links; the indexed linkStyle lines that follow override it.
        sb.appendIndented("linkStyle default stroke:#571c87,stroke-width:2px;")
        // Entries with no styles are skipped, so with [NoStyle, NoStyle, red] only "linkStyle 2
        // stroke:red;" is written.
        sb.appendIndented(linkStyles.withIndex().filter { it.value.styles.isNotEmpty() }.joinToString("\n") { (i, style) -> "linkStyle $i ${style.styles.joinToString(",", postfix = ";")}"})

        return sb.toString()
    }

    private fun renderDocument(group: ActionGroup): String {
        // first() throws NoSuchElementException if the document has no workflows.
        val workflows = SpecificationLoader(group.steps).sortByDependencies()
        val sb = StringBuilder()
        sb.appendLine("Start ==> ${workflowNode(workflows.first())}")
        linkStyles.add(NoStyle)
        // Each workflow is rendered with the one after it, so its last steps can link onward; the
        // last workflow gets null and links to End.
        workflows.pairAdjacent { wf, nextWf -> sb.appendLine(renderWorkflow(wf, nextWf)) }
        return sb.toString()
    }

    private fun renderWorkflow(
        workflow: ArazzoWorkflow,
        next: ArazzoWorkflow?
    ): String {
        val sb = StringBuilder()
        sb.appendLine("${workflowNode(workflow)}[\"${escapeLabel(workflow.workflowId)}\"]")

        // A workflow with no steps makes first() throw.
        val firstStep = workflow.steps.first()
        sb.appendLine("${workflowNode(workflow)} ==> ${stepNode(firstStep, workflow)}")
        linkStyles.add(NoStyle)

        // nextStep is null for the last step, which makes its fall-through links go to the next
        // workflow or End.
        workflow.steps.pairAdjacent { step, nextStep ->
            sb.appendLine(renderStep(step, workflow, next, nextStep))
        }
        return sb.toString()
    }

    private fun renderStep(
        step: ArazzoStep,
        workflow: ArazzoWorkflow,
        nextWorkflow: ArazzoWorkflow?,
        nextStep: ArazzoStep?
    ): String {
        val sb = StringBuilder()
        // Two criteria with conditions a and b give "(a) && (b)"; no criteria gives "".
        val criteria = step.successCriteria.joinToString(" && ") { criterionLabel(it) }
        // Used only when there are no success criteria; async steps show which message event they
        // wait on.
        val defaultLabel = when {
            step is AsyncStep && step.action == StepObjectAction.Receive -> "(\$MessageReceived)"
            step is AsyncStep && step.action == StepObjectAction.Send -> "(\$MessageSent)"
            else -> "(\$Always)"
        }
        val effectiveLabel = criteria.ifEmpty { defaultLabel }
        val stepNode = stepNode(step, workflow)
        // Icons are joined in this order, so a timed HTTP step gets the OpenAPI icon followed by
        // the hourglass.
        val type = listOfNotNull(
            "<span class=\"arazzo-icon-openapi\"></span>".takeIf { step is HttpStep },
            "<span class=\"arazzo-icon-asyncapi\"></span>".takeIf { step is AsyncStep },
            "<span class=\"arazzo-icon-graphql\"></span>".takeIf { step is GraphQLStep },
            "<span class=\"arazzo-icon-protobuf\"></span>".takeIf { step is GrpcStep },
            "<span class=\"arazzo-icon-hourglass\"></span>".takeIf { step.timeout != null },
        ).joinToString("")
        // The {{...}} shape draws a hexagon; the label holds a real line break between the stepId
        // and the criteria text.
        sb.appendLine("${stepNode}{{\"$type ${escapeLabel(step.stepId)}\n${escapeLabel(effectiveLabel)}\"}}")

        // The success link points only at the first action; the other actions are reached through
        // each action's False link.
        if (step.onSuccess.isNotEmpty()) {
            val first = step.onSuccess.first()
            val firstActionNode = actionNode(first, workflow, step)
            sb.appendLine(renderOutcomeLink(step, workflow, "onSuccess", firstActionNode, TestResult.Success))

            step.onSuccess.pairAdjacent { action, nextAction ->
                sb.appendLine(renderAction(action, workflow, nextWorkflow, step, nextStep, nextAction))
            }
        } else {
            // With no onSuccess actions, success falls through to the next step, then the next
            // workflow, then End.
            val target = nextStep?.let { stepNode(it, workflow) } ?: nextWorkflow?.let { workflowNode(it) } ?: "End"
            sb.appendLine(renderOutcomeLink(step, workflow, "onSuccess", target, TestResult.Success))
        }

        if (step.onFailure.isNotEmpty()) {
            val first = step.onFailure.first()
            val firstActionNode = actionNode(first, workflow, step)
            sb.appendLine(renderOutcomeLink(step, workflow, "onFailure", firstActionNode, TestResult.Failed))

            step.onFailure.pairAdjacent { action, nextAction ->
                sb.appendLine(renderAction(action, workflow, nextWorkflow, step, nextStep, nextAction))
            }
        } else {
            // With no onFailure actions, failure goes straight to End.
            sb.appendLine(renderOutcomeLink(step, workflow, "onFailure", "End", TestResult.Failed))
        }

        return sb.toString()
    }

    private fun renderAction(
        action: FlowAction,
        workflow: ArazzoWorkflow,
        nextWorkflow: ArazzoWorkflow?,
        step: ArazzoStep,
        nextStep: ArazzoStep?,
        nextAction: FlowAction?
    ): String {
        val sb = StringBuilder()
        // A retry action named r with retryLimit 3 gets the label "r && retries < 3".
        val label = when (action) {
            is ArazzoSuccessAction -> action.name
            is FailureAction -> "${action.name} ${if (action.actionType == ActionType.RETRY) "&& retries < ${action.retryLimit}" else ""}"
        }
        val actionNode = actionNode(action, workflow, step)
        // The {...} shape draws a diamond for the action's decision.
        sb.appendLine("$actionNode{\"${escapeLabel(label)}\"}")

        when (action.actionType) {
            ActionType.GOTO -> {
                // resolveStepNode looks in this workflow first, as the run does, then in every
                // workflow, and throws if no step has this stepId.
                val targetNode = action.workflowId?.let { toNodeId(it) } ?: action.stepId?.let { resolveStepNode(it, workflow) } ?: "End"
                sb.appendLine(renderEdge(action, workflow, step, "True", targetNode, ActionType.GOTO))
            }

            ActionType.END -> {
                // END leaves the current workflow, so it skips any remaining steps and goes to the
                // next workflow or End.
                val targetNode = nextWorkflow?.let { workflowNode(it) } ?: "End"
                sb.appendLine(renderEdge(action, workflow, step, "True", targetNode, ActionType.END))
            }

            ActionType.RETRY -> {
                // RETRY is handled only as a FailureAction; any other action type reaching here
                // makes the cast throw ClassCastException.
                action as FailureAction
                // The retry target is optional; when it is null, only the Retry loop below is
                // drawn.
                val targetNode = action.workflowId?.let { toNodeId(it) } ?: action.stepId?.let { resolveStepNode(it, workflow) }
                if (targetNode != null) {
                    sb.appendLine(renderEdge(action, workflow, step, "True", targetNode, ActionType.RETRY))
                }
                // The Retry link loops back to the step's own node.
                sb.appendLine(renderEdge(action, workflow, step, "Retry", stepNode(step, workflow), ActionType.RETRY))
            }
        }

        // A failure action whose condition is false goes to the next failure action or End, never
        // on to the next step.
        if (action is FailureAction) {
            val darnNode = nextAction?.let { actionNode(it, workflow, step) } ?: "End"
            sb.appendLine(renderEdge(action, workflow, step, "False", darnNode))
        } else {
            // A success action whose condition is false falls through in order: next action, next
            // step, next workflow, End.
            val targetNode = nextAction?.let { actionNode(it, workflow, step) }
                ?: nextStep?.let { stepNode(it, workflow) }
                ?: nextWorkflow?.let { workflowNode(it) }
                ?: "End"
            sb.appendLine(renderEdge(action, workflow, step, "False", targetNode))
        }

        return sb.toString()
    }

    private fun workflowNode(workflow: ArazzoWorkflow): String = toNodeId(workflow.workflowId)
    private fun stepNode(step: ArazzoStep, workflow: ArazzoWorkflow): String = toNodeId("${workflow.workflowId}_${step.stepId}")
    /**
     * The action name is part of the id, so two actions with the same name on one step share one
     * node.
     */
    private fun actionNode(action: FlowAction, workflow: ArazzoWorkflow, step: ArazzoStep): String = toNodeId("${workflow.workflowId}_${step.stepId}_${action.name}")

    private fun renderOutcomeLink(
        step: ArazzoStep,
        workflow: ArazzoWorkflow,
        label: String,
        targetNode: String,
        finalTestResult: TestResult,
    ): String {
        // Takes the latest record for this step, ignoring input-assertion records and, when
        // workflowFilter is set, records from other specs.
        val record = records.lastOrNull { record ->
            if (workflowFilter != null && record.specId != workflowFilter) return@lastOrNull false
            record.workflow == workflow.workflowId && record.step == step.stepId && !record.isForInputAssert
        }

        // Only an assertion aimed at this step with no actionId applies; otherwise the outcome is
        // expected to PASS.
        val expectation = record?.inputContext?.assertionFor(workflow.workflowId)
            ?.takeIf { it.stepId == step.stepId && it.actionId == null }
            ?.expectation
            ?: Expectation.PASS

        // Red only when the run took this outcome and the record's result fails the expectation.
        if (record != null && record.testResult == finalTestResult && !expectation.check(record.result, null).isSuccess()) {
            linkStyles.add(StyleSet(setOf("stroke:red")))
        } else {
            linkStyles.add(NoStyle)
        }

        // Thick when the record's testResult matches this outcome; dotted otherwise, including
        // when there is no record.
        val link = if (record?.testResult == finalTestResult) "== $label ==>" else "-. $label .->"
        return "${stepNode(step, workflow)} $link $targetNode"
    }

    private fun renderEdge(
        action: FlowAction,
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        label: String,
        targetNode: String,
        edgeActionType: ActionType? = null,
    ): String {
        val record = records.lastOrNull { record ->
            if (workflowFilter != null && record.specId != workflowFilter) return@lastOrNull false
            record.workflow == workflow.workflowId && record.step == step.stepId && !record.isForInputAssert
        }
        // The latest result for an action with this name within the chosen record.
        val actionResult = record?.actionResults?.lastOrNull { it.action.name == action.name }
        // False links (no edgeActionType) count as taken when the action was checked and gave no
        // instruction; True and Retry links count when the instruction's kind matches
        // edgeActionType, so both RETRY links become thick after a Retry.
        val checked = when {
            actionResult?.instruction == null && edgeActionType == null -> actionResult?.checked ?: false
            actionResult?.instruction != null && edgeActionType != null -> appliesTo(actionResult.instruction, edgeActionType)
            else -> false
        }
        val expectation = record?.inputContext?.assertionFor(workflow.workflowId)
            ?.takeIf { it.stepId == step.stepId && it.actionId == action.name }
            ?.expectation

        // The expectation is checked against the instruction the action produced.
        if (checked && expectation != null && !expectation.check(actionResult?.instruction, null).isSuccess()) {
            linkStyles.add(StyleSet(setOf("stroke:red")))
        } else {
            linkStyles.add(NoStyle)
        }

        val link = if (checked) "== ${label} ==> " else "-. ${label} .->"
        return "${actionNode(action, workflow, step)} $link $targetNode"
    }

    private fun resolveStepNode(stepId: String, current: ArazzoWorkflow): String {
        val wf = current.takeIf { wf -> wf.steps.any { it.stepId == stepId } } ?: findWorkflowForStep(stepId)
        val step = wf.steps.first { it.stepId == stepId }
        return stepNode(step, wf)
    }

    /**
     * Searches the workflows in document order, not dependency order, and returns the first one
     * that has the stepId.
     */
    private fun findWorkflowForStep(stepId: String): ArazzoWorkflow =
        document.steps.first { wf -> wf.steps.any { it.stepId == stepId } }

    /**
     * Continue matches no link type, so none of the action's typed links is marked as taken.
     */
    private fun appliesTo(control: FlowControl, type: ActionType): Boolean {
        return when (control) {
            is FlowControl.Continue -> false
            is FlowControl.Goto -> type == ActionType.GOTO
            is FlowControl.End -> type == ActionType.END
            is FlowControl.Retry -> type == ActionType.RETRY
        }
    }

    // Hex-encodes the UTF-8 bytes so any text becomes a valid Mermaid node id
    private fun toNodeId(source: String): String {
        // Masking with 0xFF keeps negative bytes at two hex digits each; "ab" becomes "id_6162".
        return "id_" + source.toByteArray(Charsets.UTF_8).joinToString("") { b -> "%02x".format(b.toInt() and 0xFF) }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled.
     */
    private fun escapeLabel(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Each condition is wrapped in parentheses so joined criteria read unambiguously.
     */
    private fun Criteria.label(): String = "($condition)"
    private fun criterionLabel(criterion: Criteria): String = criterion.label()

    // Calls transform with each element and the element after it (null for the last one)
    private fun <T> List<T>.pairAdjacent(transform: (T, T?) -> Unit) = forEachIndexed { index, item ->
        val nextItem = getOrNull(index + 1)
        transform(item, nextItem)
    }

    /**
     * These produce the same ids as toNodeId, stepNode and actionNode for the same parts, using
     * the same "_" separators.
     */
    companion object IdFactory {
        fun idOf(source: String): String = source.toByteArray(Charsets.UTF_8).joinToString("", prefix = "id_") { b -> "%02x".format(b.toInt() and 0xFF) }
        fun pairId(a: String, b: String): String = idOf("${a}_$b")
        fun tripleId(a: String, b: String, c: String): String = idOf("${a}_${b}_$c")
    }
}
