/*
 * Turns a validated Arazzo document and its JSON input values into a flow-chart graph of nodes and
 * edges, then serializes it to a string. The graph has Start and End circles and one container
 * node per workflow, taken in the order that SpecificationLoader.sortByDependencies returns. Each
 * workflow holds its step nodes, one success-criteria decision node per step, and one decision
 * node per onSuccess or onFailure action. Edges chain each step to the next step, the last step to
 * the next workflow's first step, and the last workflow to End. Every node sits at (0,0). Ids are
 * built as workflowId-stepId-actionName so that edges can refer to nodes across workflows.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.dto.ArazzoDefinition
import io.ralraro.arazzo.internal.dto.AsyncApiFlowStepData
import io.ralraro.arazzo.internal.dto.CircleData
import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.DecisionData
import io.ralraro.arazzo.internal.dto.DecisionDataType
import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.DecisionSlot
import io.ralraro.arazzo.internal.dto.Edge
import io.ralraro.arazzo.internal.dto.GraphQLFlowStepData
import io.ralraro.arazzo.internal.dto.Handle
import io.ralraro.arazzo.internal.dto.HandlePosition
import io.ralraro.arazzo.internal.dto.HandleType
import io.ralraro.arazzo.internal.dto.OpenApiFlowStepData
import io.ralraro.arazzo.internal.dto.Position
import io.ralraro.arazzo.internal.dto.RpcFlowStepData
import io.ralraro.arazzo.internal.dto.StepData
import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.dto.buildArazzoDefinition
import io.ralraro.arazzo.internal.execution.SpecificationLoader
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.GraphQLStepObject
import io.ralraro.arazzo.internal.parser.models.step.GrpcStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.step.ActionType
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.FailureAction
import io.ralraro.arazzo.internal.step.FlowAction
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.toPlainValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * Loading and validation run in the property initializers, so an invalid Arazzo file or values
 * file makes the constructor throw before any graph is built.
 */
class FlowArazzoGenerator(
    arazzoFile: File,
    valuesFile: File,
    private val settings: ArazzoSettings,
    private val omitCanonicalPath: Boolean = false,
) {
    private val document = ArazzoSpecLoader.factory.loadValidated(arazzoFile, settings, valuesFile)
    /**
     * Despite its name, `steps` here is the list of workflows; resolveStepId searches it by
     * workflowId.
     */
    private val workflows = this.document.toSpecification()

    /**
     * The values file must hold a JSON object at its top level; any other value type throws
     * ClassCastException naming both classes. The file is read here a second time, apart from the
     * loader above.
     */
    private val jsonSource: JSONObjectValue = readValue(valuesFile).let { value ->
        value as? JSONObjectValue
            ?: throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
    }

    /**
     * Start and End are added before the workflow graph, so the Start node, which carries the
     * document-level data, comes first in the output.
     */
    fun toArazzoString(): String {
        return buildArazzoDefinition {
            this.add(buildStartEndDefinition())
            this.add(buildWorkflowDefinition())
        }.serialize()
    }

    private fun buildWorkflowDefinition(): ArazzoDefinition {
        val actionGroup = SpecificationLoader(this.workflows.steps)
        val workflows = actionGroup.sortByDependencies()
        // With no workflows, or when the first workflow has no steps, Start links straight to End.
        // For workflows A(s1, s2) and B(t1), the edge is Start-to-A-s1.
        val firstId = workflows.firstOrNull()?.firstStepId() ?: "End"
        return buildArazzoDefinition {
            this.add(Edge("Start-to-$firstId", "Start", firstId))
            // Each workflow is paired with the one after it; the last one gets null, which sends
            // its final step to End.
            workflows.mapWithNext { workflow, next ->
                this.add(buildWorkflowLinkDefinition(workflow, next))
            }
        }
    }

    private fun buildWorkflowLinkDefinition(workflow: ArazzoWorkflow, next: ArazzoWorkflow?): ArazzoDefinition {
        // This is where the workflow's last step goes on. A following workflow with no steps also
        // yields End.
        val nextId = next?.firstStepId() ?: "End"
        return buildArazzoDefinition {
            // skipSteps = true keeps the steps out of the workflow node's data, because each step
            // becomes its own node below.
            this.add(
                WorkflowNode(
                    id = workflow.workflowId,
                    position = Position(0, 0),
                    data = WorkflowObject.from(workflow = workflow, skipSteps = true)
                )
            )
            // The last step receives a null nextStep and falls back to nextId, which links it
            // across to the next workflow or to End.
            workflow.steps.mapWithNext { step, nextStep ->
                this.add(buildStepDefinition(step, workflow, nextStep, nextId))
            }
        }
    }

    private fun buildStepDefinition(
        step: ArazzoStep,
        workflow: ArazzoWorkflow,
        nextStep: ArazzoStep?,
        fallback: String
    ): ArazzoDefinition {
        // When criteria pass, control goes to the first onSuccess action if there is one,
        // otherwise to the next step, otherwise to the fallback. For login-auth with no onSuccess,
        // followed by step verify, this is login-verify.
        val onSuccessTarget = successTargetId(step, workflow) ?: nextStep?.qualifiedId(workflow) ?: fallback
        // When criteria fail without any onFailure action, control skips the remaining steps of
        // the workflow and goes straight to the fallback, which is the next workflow's first step
        // or End.
        val criteriaFalse = failureTargetId(step, workflow) ?: fallback
        // This target ignores the actions and is used only as the False branch of the last success
        // action.
        val successTarget = nextStep?.qualifiedId(workflow) ?: fallback
        val stepId = step.qualifiedId(workflow)
        // The when is used as an expression with no else branch, so these four step types must
        // cover every ArazzoStep. Each branch records the workflow as parent and the specification
        // source location.
        val stepData: StepData = when (step) {
            is HttpStep -> OpenApiFlowStepData(
                stepData = OpenApiStepObject.from(step, skipDecisions = true),
                method = step.apiData.resolveScenario(step).method,
                specificationFile = step.apiData.sourceLocation,
                parent = workflow.workflowId
            )
            is AsyncStep -> AsyncApiFlowStepData(
                stepData = AsyncApiStepObject.from(step, skipDecisions = true),
                action = step.action.toString(),
                specificationFile = step.apiData.sourceLocation,
                parent = workflow.workflowId
            )
            is GrpcStep -> RpcFlowStepData(
                stepData = GrpcStepObject.from(step, skipDecisions = true),
                fullMethodName = step.rpcMethod,
                specificationFile = step.apiData.sourceLocation,
                parent = workflow.workflowId
            )
            is GraphQLStep -> GraphQLFlowStepData(
                stepData = GraphQLStepObject.from(step, skipDecisions = true),
                operationType = step.apiData.buildOperation(step).operationType,
                specificationFile = step.apiData.sourceLocation,
                parent = workflow.workflowId
            )
        }
        // parentId plus extent "parent" nests the node inside its workflow node; the criteria and
        // action nodes below use the same pair.
        return buildArazzoDefinition {
            this.add(
                StepNode(
                    id = stepId,
                    position = Position(0, 0),
                    data = stepData,
                    parentId = workflow.workflowId,
                    extent = "parent"
                )
            )
            // The "onSuccess" and "onFailure" handle ids declared here must match the handle names
            // on the two outgoing edges added below. stepParent holds the unqualified step id.
            this.add(
                DecisionNode(
                    id = "${stepId}-SuccessCriteria",
                    position = Position(0, 0),
                    data = DecisionData(
                        name = "SuccessCriteria",
                        type = DecisionDataType.SUCCESS_CRITERIA,
                        successId = "onSuccess",
                        failureId = "onFailure",
                        stepParent = step.stepId,
                        slot = DecisionSlot.SUCCESS_CRITERIA,
                        parent = workflow.workflowId,
                        criteria = step.successCriteria.map { c -> CriterionObject.from(c) }
                    ),
                    parentId = workflow.workflowId,
                    extent = "parent"
                )
            )
            this.add(
                Edge(
                    "$stepId-to-SuccessCriteria",
                    stepId,
                    "${stepId}-SuccessCriteria"
                )
            )
            // Edge ids embed the step's qualified id, so they are unique as long as qualified step
            // ids are unique.
            this.add(Edge("$stepId-SuccessCriteria-onSuccess", "$stepId-SuccessCriteria", onSuccessTarget, "onSuccess"))
            this.add(Edge("$stepId-SuccessCriteria-onFailure", "$stepId-SuccessCriteria", criteriaFalse, "onFailure"))
            // Success actions form a chain: each action's False edge leads to the next action, and
            // the last one leads to successTarget.
            step.onSuccess.mapWithNext { action, next ->
                this.add(buildSuccessActionDefinition(action, workflow, step, next, successTarget))
            }
            // Failure actions chain the same way, but the last action's False edge always leads to
            // End.
            step.onFailure.mapWithNext { action, next ->
                this.add(buildFailureActionDefinition(action, workflow, step, next))
            }
        }
    }

    private fun buildSuccessActionDefinition(
        action: ArazzoSuccessAction,
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        next: ArazzoSuccessAction?,
        fallback: String
    ): ArazzoDefinition {
        // targetId gives null for RETRY, so an onSuccess action of type RETRY makes the whole
        // generation throw.
        val nextId = action.targetId(workflow) ?: throw IllegalArgumentException("Next id not found")
        val nextActionId = next?.qualifiedId(workflow, step) ?: fallback
        val actionId = action.qualifiedId(workflow, step)
        return buildArazzoDefinition {
            this.add(buildActionDefinition(workflow, step, action))
            // The True edge is taken when the action fires and goes to its target. The False edge
            // tries the next action or falls through to the fallback.
            this.add(Edge("$actionId-to-$nextId", actionId, nextId, "True"))
            this.add(Edge("$actionId-to-$nextActionId", actionId, nextActionId, "False"))
        }
    }

    private fun buildFailureActionDefinition(
        action: FailureAction,
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        next: FailureAction?
    ): ArazzoDefinition {
        // END and GOTO give a single target. RETRY gives one or two targets, each of which gets
        // its own True edge below.
        val nextIds = action.targetIds(workflow, step) ?: throw IllegalArgumentException("Next id not found")
        val nextId = next?.qualifiedId(workflow, step) ?: "End"
        val actionId = action.qualifiedId(workflow, step)
        return buildArazzoDefinition {
            this.add(buildActionDefinition(workflow, step, action))
            this.add(Edge("$actionId-to-$nextId", actionId, nextId, "False"))
            nextIds.forEach { nextActionId ->
                this.add(Edge("$actionId-to-$nextActionId", actionId, nextActionId, "True"))
            }
        }
    }

    /**
     * Both action kinds share this node shape; the slot is chosen by the action's runtime type,
     * and the decision type is mapped from the action type's value.
     */
    private fun buildActionDefinition(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        action: FlowAction
    ): ArazzoDefinition {
        val actionId = action.qualifiedId(workflow, step)
        return buildArazzoDefinition {
            this.add(
                DecisionNode(
                    id = actionId,
                    position = Position(0, 0),
                    data = DecisionData(
                        name = action.name,
                        type = DecisionDataType.fromValue(action.actionType.value),
                        successId = "True",
                        failureId = "False",
                        stepParent = step.stepId,
                        slot = if (action is ArazzoSuccessAction) DecisionSlot.ON_SUCCESS else DecisionSlot.ON_FAILURE,
                        parent = workflow.workflowId,
                        criteria = action.criteria.map { c -> CriterionObject.from(c) },
                        workflowId = action.workflowId,
                        stepId = action.stepId
                    ),
                    parentId = workflow.workflowId,
                    extent = "parent"
                )
            )
        }
    }

    /**
     * The Start node carries the document-level content (arazzo version, info, source
     * descriptions, components, input values and settings) and, unless omitted, the canonical path
     * of the Arazzo file. The End node carries only its icon and a single target handle.
     */
    private fun buildStartEndDefinition(): ArazzoDefinition {
        return buildArazzoDefinition {
            this.add(
                CircleNode(
                    id = "Start",
                    position = Position(0, 0),
                    data = CircleData(
                        icon = "play",
                        handles = listOf(Handle("Start", HandleType.SOURCE, HandlePosition.BOTTOM)),
                        arazzo = document.spec.arazzo,
                        info = document.spec.info,
                        sourceDescriptions = document.spec.sourceDescriptions,
                        components = document.spec.components,
                        inputJson = jsonSource.toPlainValue(),
                        settings = settings,
                        arazzoSpec = document.file.canonicalPath.takeUnless { omitCanonicalPath }
                    )
                )
            )
            this.add(
                CircleNode(
                    id = "End",
                    position = Position(0, 0),
                    data = CircleData(
                        icon = "stop",
                        handles = listOf(Handle("End", HandleType.TARGET, HandlePosition.TOP))
                    )
                )
            )
        }
    }

    /**
     * Workflow "login" and step "auth" give "login-auth". Steps with the same id in different
     * workflows stay distinct.
     */
    private fun ArazzoStep.qualifiedId(workflow: ArazzoWorkflow): String {
        return "${workflow.workflowId}-$stepId"
    }

    /**
     * Action "again" on that step gives "login-auth-again". Two actions of the same name on one
     * step would share a node id.
     */
    private fun FlowAction.qualifiedId(workflow: ArazzoWorkflow, step: ArazzoStep): String {
        return "${step.qualifiedId(workflow)}-$name"
    }

    private fun ArazzoWorkflow.firstStepId(): String? {
        return steps.firstOrNull()?.qualifiedId(this)
    }

    /**
     * Only the first action is entered directly; later actions are reached through the False edges
     * of the actions before them.
     */
    private fun successTargetId(step: ArazzoStep, workflow: ArazzoWorkflow): String? {
        return step.onSuccess.firstOrNull()?.qualifiedId(workflow, step)
    }

    private fun failureTargetId(step: ArazzoStep, workflow: ArazzoWorkflow): String? {
        return step.onFailure.firstOrNull()?.qualifiedId(workflow, step)
    }

    // A retry has no single target node, so it yields null here.
    private fun FlowAction.targetId(workflow: ArazzoWorkflow): String? {
        // GOTO resolves the action's own workflowId and stepId, with the fallbacks described on
        // resolveStepId.
        return when (actionType) {
            ActionType.RETRY -> null
            ActionType.END -> "End"
            ActionType.GOTO -> resolveStepId(workflow, workflowId, stepId)
        }
    }

    // A retry points to its explicit target, if any, and back to the step itself.
    private fun FailureAction.targetIds(workflow: ArazzoWorkflow, step: ArazzoStep): List<String>? {
        return when (actionType) {
            ActionType.END, ActionType.GOTO -> listOfNotNull(targetId(workflow))
            // A RETRY with an explicit target lists that target first, then the retried step
            // itself. For example, retrying login-auth with stepId "token" gives [login-token,
            // login-auth].
            ActionType.RETRY -> buildList {
                if ((workflowId != null || stepId != null)) {
                    add(resolveStepId(workflow, workflowId, stepId))
                }
                add(resolveStepId(workflow, workflow.workflowId, step.stepId))
            }
        }.ifEmpty { null }
    }

    /**
     * Resolves a target to its qualified id. A null or unknown workflowId falls back to the parent
     * workflow, and a null stepId picks that workflow's first step. An unmatched stepId, or a
     * target workflow with no steps, throws. A GOTO to workflow "pay" with no stepId gives "pay-"
     * followed by pay's first step id.
     */
    private fun resolveStepId(
        parentWorkflow: ArazzoWorkflow,
        workflowId: String?,
        stepId: String?
    ): String {
        val targetWorkflow = workflows.steps.firstOrNull { it.workflowId == workflowId } ?: parentWorkflow
        val targetStep = targetWorkflow.steps.firstOrNull { stepId == null || it.stepId == stepId }
            ?: throw IllegalArgumentException("Step not found: $stepId")
        return targetStep.qualifiedId(targetWorkflow)
    }

    // Maps each element together with the element that follows it (null for the last one).
    private fun <T, U> List<U>.mapWithNext(transform: (U, U?) -> T): List<T> {
        if (isEmpty()) return emptyList()
        // getOrNull hands null to the last element, which is how callers detect the end of a chain
        // and substitute their fallback.
        return mapIndexed { index, item -> transform(item, getOrNull(index + 1)) }
    }

    companion object {
        /**
         * Writes the inputs to fixed-name files in dir, builds the graph from them, and deletes
         * both files even when generation throws. Because the names are fixed, any existing files
         * with these names in dir are overwritten and then removed. omitCanonicalPath is set so
         * the Start node does not carry the path of a file that is deleted right after.
         */
        fun convertToArazzo(arazzo: String, values: Value, dir: File, settings: ArazzoSettings): String {
            val arazzoFile = dir.resolve("temp.arazzo.yaml")
            val valuesFile = dir.resolve("temp.arazzo.json")
            arazzoFile.writeText(arazzo)
            valuesFile.writeText(values.toStringLiteral())
            try {
                return FlowArazzoGenerator(
                    arazzoFile = arazzoFile,
                    valuesFile = valuesFile,
                    settings = settings,
                    omitCanonicalPath = true
                ).toArazzoString()
            } finally {
                arazzoFile.delete()
                valuesFile.delete()
            }
        }
    }
}
