/*
 * Builds a Mermaid flowchart of a group's workflows, steps and success/failure actions, and marks
 * the path a recorded run took. The render method walks the workflows in the order the dependency
 * sorter gives, then each workflow's steps, then each step's actions, emitting nodes and links as
 * text. Every link emitted also appends one entry to linkStyles, so the nth entry lines up with
 * Mermaid's nth link and can colour it. Links the trace shows were taken are drawn thick, the rest
 * dotted, and a taken link whose recorded result fails its expectation is stroked red. Icon
 * placeholders in labels are swapped for SVG text only after the whole chart is built.
 */
package io.ralraro.arazzo.internal.diagram

import io.ralraro.arazzo.internal.async.Action
import io.ralraro.arazzo.internal.async.ActionType
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.FailureAction
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.ResolverGroup
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.runner.DependencySorter
import io.ralraro.arazzo.internal.runner.ExpectedOutcome
import io.ralraro.arazzo.internal.runner.FlowAction
import io.ralraro.reporter.model.TestResult
import java.util.UUID

class MermaidFlowchart(
    private val document: ResolverGroup,
    private val trace: List<ArazzoTestResultRecord>,
) {
    /**
     * Filled as a side effect of rendering and never cleared, so its order must match the order in
     * which link lines are written; a second render call appends after the first call's entries.
     */
    private val linkStyles = mutableListOf<TextStyle>()

    // Appends the text with every line indented, followed by a newline
    private fun StringBuilder.appendIndented(text: String): StringBuilder =
        append(text.prependIndent()).append('\n')

    /**
     * The default direction "TD" is Mermaid's top-down layout.
     */
    fun render(direction: String = "TD"): String = buildString {
        appendLine("flowchart $direction")
        appendIndented("Start((Start))")
        appendIndented("End((End))")
        appendIndented(renderDocument(document))
        appendIndented("linkStyle default stroke:#571c87,stroke-width:2px;")
        // Entries with an empty style set write no line but still use up their index; for
        // [NoStyle, red] only "linkStyle 1 stroke:red;" is written.
        appendIndented(linkStyles.withIndex().mapNotNull { (i, style) ->
            if (style.styles.isEmpty()) null
            else style.styles.joinToString(",", prefix = "linkStyle $i ", postfix = ";")
        }.joinToString("\n"))
    }.replaceIcons()

    private fun renderDocument(document: ResolverGroup): String {
        // document.steps holds the workflows; first() below throws NoSuchElementException if the
        // sorter returns none.
        val dependencySorter = DependencySorter(document.steps)

        val orderedWorkflows = dependencySorter.sortWorkflows()

        val builder = StringBuilder()

        val firstWorkflow = orderedWorkflows.first()
        builder.appendLine("Start ==> ${firstWorkflow.id()}")
        linkStyles.add(TextStyle.NoStyle)

        // zipFrom is used only for its side effect on builder; each workflow is paired with its
        // successor so a step without actions can fall through to the next workflow.
        orderedWorkflows
            .zipFrom { workflow, nextWorkflow ->
                builder.appendLine(renderWorkflow(workflow, nextWorkflow))
            }

        return builder.toString()
    }

    private fun renderWorkflow(workflow: ArazzoWorkflow, nextWorkflow: ArazzoWorkflow?): String = buildString {
        // first() throws NoSuchElementException for a workflow with no steps.
        val firstStep = workflow.steps.first()
        appendLine("""${workflow.id()}["${workflow.workflowId.escapeLabel()}"]""")
        appendLine("${workflow.id()} ==> ${firstStep.id(workflow)}")
        linkStyles.add(TextStyle.NoStyle)

        workflow.steps
            .zipFrom { step, nextStep ->
                appendLine(renderStep(step, workflow, nextWorkflow, nextStep))
            }
    }


    private fun renderStep(step: ArazzoStep, workflow: ArazzoWorkflow, nextWorkflow: ArazzoWorkflow?, nextStep: ArazzoStep?): String = buildString {
        // Each condition is wrapped in parentheses and joined, so ["a", "b"] gives "(a) && (b)";
        // with no criteria a placeholder naming the implicit outcome is shown.
        val criteria = step.successCriteria.joinToString(" && ") { it.condition.criterionText() }
            .ifEmpty {
                if (step is AsyncStep && step.action == StepObjectAction.Receive) "(\$MessageReceived)"
                else if (step is AsyncStep && step.action == StepObjectAction.Send) "(\$MessageSent)"
                else "(\$Always)"
            }

        // These are placeholders, not SVG; replaceIcons swaps them for the icon markup once the
        // whole chart is built.
        val icons = listOfNotNull(
            "!openapi".takeIf { step is HttpStep },
            "!asyncapi".takeIf { step is AsyncStep },
            "!hourglass".takeIf { step.timeout != null }
        )

        // Step nodes use Mermaid's double-brace hexagon shape, with the criteria on a second line
        // of the label.
        appendLine("${step.id(workflow)}{{\"${icons.joinToString("")} ${step.stepId.escapeLabel()}\n${criteria.escapeLabel()}\"}}")

        if (step.onSuccess.isNotEmpty()) {
            appendLine(renderOutcomeLink(step, workflow, "onSuccess", step.onSuccess.first().id(workflow, step), TestResult.Success))
            step.onSuccess
                .zipFrom { successAction, nextSuccessAction ->
                    appendLine(renderAction(successAction, workflow, nextWorkflow, step, nextStep, nextSuccessAction))
                }
        } else {
            // With no success actions, success falls through to the next step, then the next
            // workflow's node, then End.
            appendLine(renderOutcomeLink(step, workflow, "onSuccess", nextStep?.id(workflow) ?: nextWorkflow?.id() ?: "End", TestResult.Success))
        }

        if (step.onFailure.isNotEmpty()) {
            appendLine(renderOutcomeLink(step, workflow, "onFailure", step.onFailure.first().id(workflow, step), TestResult.Failed))
            step.onFailure
                .zipFrom { failedAction, nextFailedAction ->
                    appendLine(renderAction(failedAction, workflow, nextWorkflow, step, nextStep, nextFailedAction))
                }
        } else {
            // With no failure actions, failure always leads straight to End.
            appendLine(renderOutcomeLink(step, workflow, "onFailure", "End", TestResult.Failed))
        }
    }

    private fun renderAction(action: Action, workflow: ArazzoWorkflow, nextWorkflow: ArazzoWorkflow?, step: ArazzoStep, nextStep: ArazzoStep?, nextAction: Action?): String = buildString {
        // A retry label also shows the retry limit, for example "retryOnce && retries < 3".
        val label = when (action) {
            is SuccessAction -> action.name
            is FailureAction -> action.name + " " + (if(action.type == ActionType.RETRY) {
                "&& retries < ${action.retryLimit}"
            } else {
                ""
            })
        }
        appendLine("""${action.id(workflow, step)}{"${label.escapeLabel()}"}""")

        // Internal Action Links
        when (action.type) {
            // The stepId lookup can throw NoSuchElementException when no workflow holds that step.
            ActionType.GOTO -> {
                // The target is the workflow id if set, then the step's node id (this workflow's
                // step first), otherwise End.
                val next = action.workflowId?.toNodeId()
                    ?: action.stepId?.let { findStepNodeId(it, workflow) }
                    ?: "End"
                appendLine(renderActionLink(action, workflow, step, "True", next, ActionType.GOTO))
            }
            ActionType.END -> {
                // An END action is drawn to the next workflow rather than End when one exists.
                appendLine(renderActionLink(action, workflow, step, "True", nextWorkflow?.id() ?: "End", ActionType.END))
            }
            // The cast holds because ActionType.RETRY is only expected on failure actions; it
            // throws ClassCastException otherwise.
            ActionType.RETRY -> {
                val retryAction = action as FailureAction
                val target = retryAction.workflowId?.toNodeId()
                    ?: retryAction.stepId?.let { findStepNodeId(it, workflow) }

                if (target != null) {
                    appendLine(renderActionLink(action, workflow, step, "True", target, ActionType.RETRY))
                }

                // The loop back to the step's own node is drawn whether or not a retry target
                // exists.
                appendLine(renderActionLink(action, workflow, step, "Retry", step.id(workflow), ActionType.RETRY))
            }
        }

        // Each action also links to the next action in its list; a failure action chain ends at
        // End, while a success chain falls through to the next step, workflow or End.
        when (action) {
            is FailureAction -> {
                appendLine(renderActionLink(action, workflow, step, "True", nextAction?.id(workflow, step) ?: "End"))
            }
            else -> appendLine(renderActionLink(action, workflow, step, "False", nextAction?.id(workflow, step) ?: nextStep?.id(workflow) ?: nextWorkflow?.id() ?: "End"))
        }
    }

    /**
     * Node ids are hex-encoded names, so workflow and step ids with spaces or punctuation still
     * form valid Mermaid ids.
     */
    private fun ArazzoWorkflow.id() =
        this.workflowId.toNodeId()

    private fun ArazzoStep.id(workflow: ArazzoWorkflow) =
        "${workflow.workflowId}_${this.stepId}".toNodeId()

    private fun Action.id(workflow: ArazzoWorkflow, step: ArazzoStep): String  =
        "${workflow.workflowId}_${step.stepId}_${this.name}".toNodeId()

    private fun String.criterionText(): String =
        "($this)"

    private fun renderOutcomeLink(step: ArazzoStep, workflow: ArazzoWorkflow, label: String, target: String, testResult: TestResult): String {
        // The last matching record is used, so after retries the final attempt decides how the
        // link is drawn; records made for input asserts are ignored.
        val trace = this.trace.lastOrNull { it.workflow == workflow.workflowId && it.step == step.stepId && !it.isForInputAssert }

        // Only an assert aimed at this step itself, with no action id, applies here; without one
        // the run is expected to pass.
        val expectedOutcome = trace?.inputContext?.assert?.takeIf {
            it.workflowId == workflow.workflowId && it.stepId == step.stepId && it.actionId == null
        }?.expectation ?: ExpectedOutcome.PASS

        // Red marks a taken branch whose recorded result fails the expectation; a branch that
        // wasn't taken is never red.
        val linkStyle = if(trace?.testResult == testResult && expectedOutcome.evaluate(trace.result, null).isSuccess().not()) {
            TextStyle.Style(setOf("stroke:red"))
        } else {
            TextStyle.NoStyle
        }

        val matched = trace?.testResult == testResult
        linkStyles.add(linkStyle)

        // "==> " is Mermaid's thick link and "-. .->" its dotted one, so the taken branch stands
        // out.
        return if (matched) {
            "${step.id(workflow)} == $label ==> $target"
        } else {
            "${step.id(workflow)} -. $label .-> $target"
        }
    }

    private fun renderActionLink(action: Action, workflow: ArazzoWorkflow, step: ArazzoStep, label: String, target: String, expectedAction: ActionType? = null): String {
        val trace = this.trace.lastOrNull { it.workflow == workflow.workflowId && it.step == step.stepId && !it.isForInputAssert }

        val actionTrace = trace?.actionResults?.lastOrNull { it.action.name == action.name }?.flowAction
        // Links with an expected action type match when the recorded flow action has that kind;
        // chain links with none fall back to the recorded matched flag, but only when no flow
        // action was recorded.
        val matched = if(actionTrace == null && expectedAction == null) {
            trace?.actionResults?.lastOrNull { it.action.name == action.name }?.matched ?: false
        } else if(actionTrace != null && expectedAction != null) {
            actionTrace.matchesActionType(expectedAction)
        } else {
            false
        }

        val linkStyle = if(matched) {
            // Only an assert naming this exact action can turn a matched link red.
            val expectedActionFromInputContext = trace?.inputContext?.assert?.takeIf {
                it.workflowId == workflow.workflowId && it.stepId == step.stepId && it.actionId == action.name
            }?.expectation

            if(expectedActionFromInputContext != null && expectedActionFromInputContext.evaluate(actionTrace, null).isSuccess().not()) {
                TextStyle.Style(setOf("stroke:red"))
            } else {
                TextStyle.NoStyle
            }
        } else {
            TextStyle.NoStyle
        }
        linkStyles.add(linkStyle)

        val arrowSegment = if (matched) "== $label ==> " else "-. $label .->"
        return "${action.id(workflow, step)} $arrowSegment $target"
    }

    /**
     * Searches every workflow in document order and returns the first holding the step; throws
     * NoSuchElementException when none does.
     */
    private fun findWorkflowOfStep(stepId: String): ArazzoWorkflow {
        return document.steps.first { workflow ->
            workflow.steps.any { step ->
                step.stepId == stepId
            }
        }
    }

    private fun findStepNodeId(stepId: String, current: ArazzoWorkflow): String {
        // A step in the current workflow wins over a same-named step elsewhere.
        val workflow = current.takeIf { wf -> wf.steps.any { it.stepId == stepId } } ?: findWorkflowOfStep(stepId)
        val step = workflow.steps.first { it.stepId == stepId }
        return step.id(workflow)
    }

    /**
     * Pairs each element with its successor and the last with null: [a, b, c] gives (a, b), (b,
     * c), (c, null); an empty list gives an empty result.
     */
    private fun<T, U> List<U>.zipFrom(transform: (U, U?) -> T): List<T> {
        val thisIter = this.asSequence()
        val thatIter = this.drop(1).asSequence()
        return thisIter.zip(thatIter.plus(sequenceOf(null))) { a, b -> transform(a, b) }.toList()
    }

    /**
     * Continue never counts as a match, whatever type is expected.
     */
    private fun FlowAction.matchesActionType(type: ActionType): Boolean {
        return when (this) {
            is FlowAction.Continue -> false
            is FlowAction.Goto -> type == ActionType.GOTO
            is FlowAction.End -> type == ActionType.END
            is FlowAction.Retry -> type == ActionType.RETRY
        }
    }

    private fun String.replaceIcons(): String {
        return iconPattern.replace(this) { matchResult ->
            if (matchResult.value == "!asyncapi") {
                val icon = icons[matchResult.value] ?: return@replace matchResult.value
                val id = UUID.randomUUID().toString()
                icon.replace("{id}", id)
            } else {
                icons[matchResult.value] ?: matchResult.value
            }
        }
    }

    private fun String.toNodeId(): String {
        // The UTF-8 bytes are hex-encoded, so "ab" becomes "id_6162".
        return "id_" + this.toByteArray().joinToString("") { it.toHex() }
    }

    private fun String.escapeLabel(): String {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled; a"b
        // becomes a\"b.
        return this.replace("\\", "\\\\").replace("\"", "\\\"")
    }

    /**
     * Masking with 0xff keeps negative bytes from sign extending, so -1 formats as "ff".
     */
    private fun Byte.toHex(): String = "%02x".format(this.toInt() and 0xff)

    companion object {
        private val icons = mapOf(
            "!openapi" to readResource("icons/openapi.svg"),
            "!asyncapi" to readResource("icons/asyncapi.svg"),
            "!hourglass" to readResource("icons/hourglass.svg"),
        )

        // Matches any icon key literally, as alternatives.
        private val iconPattern = icons.keys.joinToString("|") { Regex.escape(it) }.toRegex()

        // Runs while the companion's icon map is built, so a missing resource makes the class fail
        // to initialize; trimEnd drops trailing newlines so the SVG sits inline within a label.
        private fun readResource(resourcePath: String): String {
            val resourceUrl = javaClass.classLoader.getResource(resourcePath)

            if (resourceUrl == null) {
                throw IllegalArgumentException("Resource not found: $resourcePath")
            }

            return resourceUrl.readText().trimEnd()
        }
    }
}
