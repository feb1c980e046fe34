/*
 * Turns a validated Arazzo document into a serialized graph of nodes and edges for a diagram. The
 * constructor loads the YAML and JSON pair, builds the workflow group and reads the JSON again as
 * an object. generate then emits Start and End circles and an edge from Start to the first step of
 * the first sorted workflow. For each workflow it adds a workflow node plus step, success-criteria
 * and action decision nodes. Edges link nodes only by string ids built from workflow id, step id
 * and action name, and every node is placed at Position(0, 0).
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.async.Action
import io.ralraro.arazzo.internal.async.ActionType
import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.FailureAction
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.ResolverGroup
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.arazzo.internal.dto.ArazzoDefinition
import io.ralraro.arazzo.internal.dto.ArazzoDefinitionBuilder
import io.ralraro.arazzo.internal.dto.CircleData
import io.ralraro.arazzo.internal.dto.CircleNode
import io.ralraro.arazzo.internal.dto.DecisionData
import io.ralraro.arazzo.internal.dto.DecisionDataType
import io.ralraro.arazzo.internal.dto.DecisionNode
import io.ralraro.arazzo.internal.dto.DecisionSlot
import io.ralraro.arazzo.internal.dto.Edge
import io.ralraro.arazzo.internal.dto.Handle
import io.ralraro.arazzo.internal.dto.HandlePosition
import io.ralraro.arazzo.internal.dto.HandleType
import io.ralraro.arazzo.internal.dto.Position
import io.ralraro.arazzo.internal.dto.StepData
import io.ralraro.arazzo.internal.dto.StepNode
import io.ralraro.arazzo.internal.dto.WorkflowNode
import io.ralraro.arazzo.internal.dto.buildArazzoDefinition
import io.ralraro.arazzo.internal.parser.models.CriterionObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.runner.DependencySorter
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * Builds the whole graph from the two files given at construction; hidePath keeps the canonical
 * file path off the Start node.
 */
internal class ArazzoDiagramBuilder(
    yamlFile: File,
    jsonFile: File,
    private val hidePath: Boolean = false,
) {
    private val document: ArazzoSpecification = ArazzoSpecification.loadValidated(yamlFile, jsonFile)
    /**
     * The group's steps list holds ArazzoWorkflow entries: DependencySorter orders them and
     * findStepNodeId looks workflows up in it by workflowId.
     */
    private val workflows: ResolverGroup = document.buildWorkflowGroup()
    /**
     * The JSON file is read a second time as a raw value so the Start node can carry the full
     * spec; a top level that is not an object throws ClassCastException during construction.
     */
    private val sourceJson: JSONObjectValue = readValue(jsonFile).let { value ->
        value as? JSONObjectValue
            ?: throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
    }

    fun generate(): String {
        return buildArazzoDefinition {
            addWorkflowNodes()
        }.serialize()
    }

    private fun ArazzoDefinitionBuilder.addWorkflowNodes() {
        // Start and End circles are added before any workflow graph.
        add(buildStartEndDefinition())

        add(buildFirstWorkflowDefinition())
    }

    private fun buildFirstWorkflowDefinition(): ArazzoDefinition {
        // The first workflow in dependency order receives the Start edge; with no workflows, or a
        // first workflow without steps, Start connects straight to End.
        val workflowList = DependencySorter(workflows.steps).sortWorkflows()
        return buildArazzoDefinition {
            addStartEdges(workflowList.firstOrNull()?.firstStepNodeId() ?: "End", workflowList)
        }
    }

    private fun ArazzoDefinitionBuilder.addStartEdges(nodeId: String, workflowList: List<ArazzoWorkflow>) {
        // Edge ids read "Start-to-<target>", for example "Start-to-login-getToken" for step
        // getToken in workflow login.
        add(Edge(id = "Start-to-$nodeId", source = "Start", target = nodeId))

        // Each workflow is paired with its successor, so the last step of one workflow falls
        // through to the next workflow's first step, and the last workflow falls through to End.
        workflowList.mapWithNext { current, next ->
            add(buildWorkflowTransition(current, next))
        }
    }

    private fun buildStartEndDefinition(): ArazzoDefinition {
        return buildArazzoDefinition {
            addCircleNodes()
        }
    }

    /**
     * Start carries document-level metadata and the native form of the whole JSON spec behind one
     * bottom source handle; End carries only a label and one top target handle.
     */
    private fun ArazzoDefinitionBuilder.addCircleNodes() {
        add(
            node = CircleNode(
                id = "Start",
                position = Position(0, 0),
                data = CircleData(
                    label = "▶",
                    handles = listOf(Handle("Start", HandleType.SOURCE, HandlePosition.BOTTOM)),
                    arazzo = document.arazzoObject.arazzo,
                    info = document.arazzoObject.info,
                    sourceDescriptions = document.arazzoObject.sourceDescriptions,
                    components = document.arazzoObject.components,
                    yamlSpec = ValueUtils.toNativeValue(sourceJson),
                    path = document.file.canonicalPath.takeIf { !hidePath },
                )
            )
        )

        add(
            node = CircleNode(
                id = "End",
                position = Position(0, 0),
                data = CircleData(
                    label = "⏹",
                    handles = listOf(Handle("End", HandleType.TARGET, HandlePosition.TOP)),
                )
            )
        )
    }

    private fun buildWorkflowTransition(workflow: ArazzoWorkflow, nextWorkflow: ArazzoWorkflow?): ArazzoDefinition {
        return buildArazzoDefinition {
            // nodeId is where this workflow's last step goes when no action routes it elsewhere.
            addWorkflowGraph(workflow, nextWorkflow?.firstStepNodeId() ?: "End")
        }
    }

    private fun ArazzoDefinitionBuilder.addWorkflowGraph(workflow: ArazzoWorkflow, nodeId: String) {
        // The workflow node id equals the workflowId, which every step and decision node repeats
        // as its parent.
        add(
            node = WorkflowNode(
                id = workflow.workflowIdLabel(),
                position = Position(0, 0),
                data = WorkflowObject.from(workflow, omitNullValues = true)
            )
        )

        // The last step receives null as next, so its fallthrough becomes nodeId.
        workflow.steps.mapWithNext { current, next ->
            add(buildStepDefinition(current, workflow, next, nodeId))
        }
    }

    private fun buildStepDefinition(step: ArazzoStep, workflow: ArazzoWorkflow, nextStep: ArazzoStep?, defaultId: String): ArazzoDefinition {
        return buildArazzoDefinition {
            addStepNode(step, workflow, nextStep, defaultId)
        }
    }

    private fun ArazzoDefinitionBuilder.addStepNode(
        step: ArazzoStep,
        workflow: ArazzoWorkflow,
        nextStep: ArazzoStep?,
        defaultId: String
    ) {
        // Priority: first onSuccess action node, then the next step, then defaultId; for step a in
        // workflow w, onSuccess named retryA gives "w-a-retryA", no actions and a next step b
        // gives "w-b".
        val successId = step.onSuccessTargetId(workflow) ?: nextStep?.stepKeyOf(workflow) ?: defaultId
        // Unlike success, failure never falls through to the next step: it goes to the first
        // onFailure action node or straight to defaultId.
        val failureId = step.onFailureTargetId(workflow) ?: defaultId

        addStepGraph(
            workflow = workflow,
            step = step,
            method = when (step) {
                is HttpStep -> step.apiData.resolve(step).method
                is AsyncStep -> step.action
            }.toString().uppercase(),
            stepNodeId = step.stepKeyOf(workflow),
            successId = successId,
            failureId = failureId,
            nextStepId = nextStep?.stepKeyOf(workflow) ?: defaultId
        )
    }

    private fun buildOnSuccessDefinition(
        success: SuccessAction,
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        nextSuccess: SuccessAction?,
        defaultId: String
    ): ArazzoDefinition {
        return buildArazzoDefinition {
            addOnSuccessEdges(workflow, step, success, nextSuccess, defaultId)
        }
    }

    private fun ArazzoDefinitionBuilder.addOnSuccessEdges(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        success: SuccessAction,
        nextSuccess: SuccessAction?,
        defaultId: String,
    ) {
        addSuccessBranch(
            workflow,
            step,
            success,
            targetId = success.targetIdOf(workflow) ?: throw IllegalArgumentException("Next id not found"),
            nextId = nextSuccess?.actionNodeId(workflow, step) ?: defaultId
        )
    }

    private fun buildOnFailureDefinition(
        failure: FailureAction,
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        nextFailure: FailureAction?
    ): ArazzoDefinition {
        return buildArazzoDefinition {
            addOnFailureEdges(workflow, step, failure, nextFailure)
        }
    }

    private fun ArazzoDefinitionBuilder.addOnFailureEdges(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        failure: FailureAction,
        nextFailure: FailureAction?,
    ) {
        addFailureBranch(
            workflow,
            step,
            failure,
            targetIds = failure.failureTargetIds(workflow, step) ?: throw IllegalArgumentException("Next id not found"),
            nextId = nextFailure?.actionNodeId(workflow, step) ?: "End"
        )
    }

    private fun buildActionDefinition(workflow: ArazzoWorkflow, step: ArazzoStep, action: Action): ArazzoDefinition {
        return buildArazzoDefinition {
            addDecisionNode(
                action,
                workflow,
                step,
                nodeId = action.actionNodeId(workflow, step)
            )
        }
    }

    private fun ArazzoDefinitionBuilder.addSuccessBranch(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        success: SuccessAction,
        targetId: String,
        nextId: String,
    ) {
        // The id is computed the same way buildActionDefinition names the decision node, so both
        // edges attach to that node.
        val actionId = success.actionNodeId(workflow, step)
        add(buildActionDefinition(workflow, step, success))

        // The True handle goes to the action's target and the False handle to the next action in
        // the chain.
        add(
            Edge(
                id = "$actionId-to-$targetId",
                source = actionId,
                target = targetId,
                sourceHandle = "True"
            )
        )

        add(
            Edge(
                id = "$actionId-to-$nextId",
                source = actionId,
                target = nextId,
                sourceHandle = "False"
            )
        )
    }

    private fun ArazzoDefinitionBuilder.addFailureBranch(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        failure: FailureAction,
        targetIds: List<String>,
        nextId: String,
    ) {
        // A failure action may fan out to several targets, each reached from the same True handle.
        val actionId = failure.actionNodeId(workflow, step)
        add(buildActionDefinition(workflow, step, failure))

        add(
            Edge(
                id = "$actionId-to-$nextId",
                source = actionId,
                target = nextId,
                sourceHandle = "False"
            )
        )

        // For a retry with an explicit target, two True edges come out: one to that target and one
        // back to the current step.
        targetIds.forEach { targetId ->
            add(
                Edge(
                    id = "$actionId-to-$targetId",
                    source = actionId,
                    target = targetId,
                    sourceHandle = "True"
                )
            )
        }
    }

    private fun ArazzoDefinitionBuilder.addStepGraph(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        method: String,
        stepNodeId: String,
        successId: String,
        failureId: String,
        nextStepId: String
    ) {
        // The step node is nested under its workflow node through parent; protocol is "openapi"
        // for HTTP steps and "asyncapi" for async ones.
        add(
            node = StepNode(
                id = stepNodeId,
                position = Position(0, 0),
                parent = workflow.workflowIdLabel(),
                parentKey = "parent",
                data = StepData(
                    step = StepObject.from(step, true),
                    method = method,
                    executor = step.executor.displayName(),
                    protocol = when (step) {
                        is HttpStep -> "openapi"
                        is AsyncStep -> "asyncapi"
                    },
                    workflowId = workflow.workflowId
                )
            )
        )

        // Each step gets a decision node with id "<stepKey>-SuccessCriteria", e.g.
        // "w-a-SuccessCriteria", holding the step's success criteria.
        add(
            node = DecisionNode(
                id = "$stepNodeId-SuccessCriteria",
                position = Position(0, 0),
                parent = workflow.workflowIdLabel(),
                parentKey = "parent",
                data = DecisionData(
                    label = "SuccessCriteria",
                    type = DecisionDataType.SUCCESS_CRITERIA,
                    yesLabel = "onSuccess",
                    noLabel = "onFailure",
                    stepId = step.stepId,
                    decisionSlot = DecisionSlot.SUCCESS_CRITERIA,
                    workflowId = workflow.workflowId,
                    criteria = step.successCriteria.map { criterion -> CriterionObject.from(criterion) }
                )
            )
        )

        // The step feeds its criteria node, whose onSuccess and onFailure handles lead to
        // successId and failureId.
        add(Edge(id = "$stepNodeId-to-SuccessCriteria", source = stepNodeId, target = "$stepNodeId-SuccessCriteria"))

        add(Edge(id = "$stepNodeId-SuccessCriteria-onSuccess", source = "$stepNodeId-SuccessCriteria", target = successId, sourceHandle = "onSuccess"))

        add(Edge(id = "$stepNodeId-SuccessCriteria-onFailure", source = "$stepNodeId-SuccessCriteria", target = failureId, sourceHandle = "onFailure"))

        // Every onSuccess action is chained to its successor so each decision node knows where its
        // False edge goes.
        step.onSuccess.mapWithNext { current, next ->
            add(buildOnSuccessDefinition(current, workflow, step, next, nextStepId))
        }

        step.onFailure.mapWithNext { current, next ->
            add(buildOnFailureDefinition(current, workflow, step, next))
        }
    }

    /**
     * The decision type comes from the action's type value, and the slot is ON_SUCCESS only for
     * SuccessAction instances.
     */
    private fun ArazzoDefinitionBuilder.addDecisionNode(action: Action, workflow: ArazzoWorkflow, step: ArazzoStep, nodeId: String) {
        add(
            node = DecisionNode(
                id = nodeId,
                position = Position(0, 0),
                parent = workflow.workflowIdLabel(),
                parentKey = "parent",
                data = DecisionData(
                    label = action.name,
                    type = DecisionDataType.fromValue(action.type.value),
                    yesLabel = "True",
                    noLabel = "False",
                    stepId = step.stepId,
                    decisionSlot = if (action is SuccessAction) DecisionSlot.ON_SUCCESS else DecisionSlot.ON_FAILURE,
                    workflowId = workflow.workflowId,
                    criteria = action.criteria.map { criterion -> CriterionObject.from(criterion) },
                    actionStepId = action.stepId,
                    actionWorkflowId = action.workflowId
                )
            )
        )
    }

    /**
     * Node ids and parent references all use the bare workflowId.
     */
    private fun ArazzoWorkflow.workflowIdLabel(): String = workflowId

    private fun ArazzoWorkflow.firstStepNodeId(): String? {
        return steps.firstOrNull()?.stepKeyOf(this)
    }
    
    /**
     * Workflow w with step a gives "w-a"; two steps with the same stepId in one workflow would get
     * the same key.
     */
    private fun ArazzoStep.stepKeyOf(workflow: ArazzoWorkflow): String = "${workflow.workflowIdLabel()}-$stepId"

    private fun ArazzoStep.onSuccessTargetId(workflow: ArazzoWorkflow): String? {
        // Only the first action is wired from the criteria node; the others are reached through
        // the False edges of the chain.
        return onSuccess.firstOrNull()?.actionNodeId(workflow, this)
    }
    
    private fun ArazzoStep.onFailureTargetId(workflow: ArazzoWorkflow): String? {
        return onFailure.firstOrNull()?.actionNodeId(workflow, this)
    }

    /**
     * Workflow w, step a and action named retry give "w-a-retry"; two actions with the same name
     * on one step share this id.
     */
    private fun Action.actionNodeId(workflow: ArazzoWorkflow, step: ArazzoStep): String = "${step.stepKeyOf(workflow)}-$name"

    private fun Action.targetIdOf(workflow: ArazzoWorkflow): String? {
        // END maps to the End circle, GOTO to the resolved step key, and RETRY has no single
        // target, so null.
        return when (type) {
            ActionType.END -> "End"
            ActionType.GOTO -> findStepNodeId(workflow, workflowId, stepId)
            ActionType.RETRY -> null
        }
    }

    private fun Action.failureTargetIds(workflow: ArazzoWorkflow, step: ArazzoStep): List<String>? {
        return when (type) {
            ActionType.END, ActionType.GOTO -> listOfNotNull(targetIdOf(workflow))
            // RETRY yields an optional explicit target followed by the current step itself; a
            // retry on w-a naming step b gives ["w-b", "w-a"].
            ActionType.RETRY -> buildList {
                // With only stepId set, workflowId is null and findStepNodeId resolves the step
                // inside the current workflow.
                if (workflowId != null || stepId != null) {
                    add(findStepNodeId(workflow, workflowId, stepId))
                }
                add(findStepNodeId(workflow, workflow.workflowId, step.stepId))
            }
        }.ifEmpty { null }
    }

    // Falls back to the given workflow when no workflow matches workflowId
    private fun findStepNodeId(workflow: ArazzoWorkflow, workflowId: String?, stepId: String?): String {
        val foundWorkflow = workflows.steps.firstOrNull { it.workflowId == workflowId } ?: workflow

        // A step id missing from the chosen workflow throws instead of producing a dangling edge.
        val foundStep = foundWorkflow.steps.firstOrNull { it.stepId == stepId }
            ?: throw IllegalArgumentException("Step not found: $stepId")

        // The key is built from the workflow where the step was found, so GOTO targets in other
        // workflows get that workflow's prefix.
        return foundStep.stepKeyOf(foundWorkflow)
    }

    // Maps each element together with its successor (null for the last one)
    private fun <T, U> List<U>.mapWithNext(block: (U, U?) -> T): List<T> {
        // An empty list yields no pairs and the block is never called.
        if (isEmpty()) return emptyList()
        return mapIndexed { index, item ->
            block(item, getOrNull(index + 1))
        }
    }

    /**
     * Writes the given YAML text and JSON value to files with fixed names in directory, builds the
     * diagram with the path hidden, and removes both files afterwards.
     */
    companion object TempArazzoRunner {
        fun generateFromTempFiles(yamlText: String, jsonValue: Value, directory: File): String {
            val yamlFile = directory.resolve("temp.arazzo.yaml")
            val jsonFile = directory.resolve("temp.arazzo.json")

            yamlFile.writeText(yamlText)
            // The JSON file holds the value's string literal form, which the constructor reads
            // back as an object.
            jsonFile.writeText(jsonValue.toStringLiteral())

            try {
                return ArazzoDiagramBuilder(yamlFile, jsonFile, hidePath = true).generate()
            } finally {
                // Deletion sits in finally, so both files are removed even when loading or
                // building throws; the results of delete are not checked.
                yamlFile.delete()
                jsonFile.delete()
            }
        }
    }
}
