/*
 * Loads an Arazzo workflow file, converts each workflow's steps into protocol-specific step
 * builders and rewrites the document with inferred inputs, step details and selected outputs.
 * Workflows and their steps are folded last to first, threading a RequestRegistry so that what
 * later steps need is known before earlier steps publish outputs. GraphQL steps then get a second
 * pass that resolves their arguments against the inputs of the steps before them. Finally, the
 * input definitions of all workflows feed one output pattern, the type aliases it references
 * become component schemas, and the specification version is chosen from the step protocols
 * present.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.dto.WorkflowOutputSelection
import io.ralraro.arazzo.internal.license.LicenseUsageContext
import io.ralraro.arazzo.internal.output.ValidatedWorkflowOutputSelection
import io.ralraro.arazzo.internal.output.WorkflowOutputSelectionValidator
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ComponentsObject
import io.ralraro.arazzo.internal.parser.models.InfoObject
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.workflow.GraphQLStep as GraphQLWorkflowStep
import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.swagger.v3.oas.models.media.Schema
import java.io.File

class ArazzoSpecGenerator(
    private val specFile: File,
    private val options: ArazzoSettings = ArazzoSettings(),
    private val outputSelections: List<WorkflowOutputSelection> = emptyList(),
) {
    /**
     * The file is loaded and resolved at construction, so load or parse errors are thrown by the
     * constructor rather than by toSpecification.
     */
    private val document = ArazzoSpecLoader.load(specFile, options)
    private val model = document.toSpecification()
    private val resolver: Resolver = model.buildResolver()

    /**
     * Returns the rewritten document paired with the value produced by the output pattern built
     * from every workflow's input definitions.
     */
    fun toSpecification(): Pair<ArazzoObject, JSONObjectValue> {
        logger.log("Reading and Generating Arazzo Specification from ${specFile.path}")
        logger.boundary()

        val (spec, inputDefaults) = run {
            // Selections are validated once, before any workflow is built, so an invalid selection
            // throws before any license usage is recorded.
            val selections = collectOutputSelections()
            // Each built workflow replaces or adds its entry in the document, and input
            // definitions accumulate in fold order, which is the reverse of the workflow order.
            model.steps.asReversed().fold(document.spec to emptyList<WorkflowInputDefinition>()) { (doc, inputDefaults), workflow ->
                logger.log("Extrapolating Workflow ${workflow.workflowId}")
                val (workflowObj, inputDefs) = buildWorkflow(workflow, selections)
                doc.updateElseAdd(workflowObj) to (inputDefaults + inputDefs)
            }
        }
        val outputBuilder = OutputPatternBuilder(resolver)
        val builtOutputPattern =
            outputBuilder.buildOutputPattern(inputDefaults, WorkflowStepDependencies(spec).dependenciesByWorkflow())
        val typeAliases = collectTypeAliases(builtOutputPattern.pattern)
        // gRPC and GraphQL steps require the newer specification version
        val isVersionBumped = model.steps.any { workflow -> workflow.steps.any { it is GrpcStep || it is GraphQLStep } }
        val version = if (isVersionBumped) "1.2.0" else "1.1.0"

        // A missing info block is synthesised from the file name, so "orders.yaml" gets the title
        // "orders Spec" with version "1.0.0".
        val info = document.spec.info
            ?: InfoObject(title = "${specFile.nameWithoutExtension} Spec", version = "1.0.0")

        // Any components in the source document are replaced: inputs hold only the schemas of
        // aliases reached from the output pattern.
        return spec.copy(
            arazzo = version,
            info = info,
            components = ComponentsObject(inputs = toSchemas(typeAliases)),
        ) to builtOutputPattern.value
    }

    private fun collectOutputSelections(): List<ValidatedWorkflowOutputSelection> {
        // With no selections the early return skips validation, so documents with several
        // workflows are accepted as long as nothing is selected.
        if (outputSelections.isEmpty()) return emptyList()
        if (model.steps.size != 1) {
            throw ContractException("Workflow output selection requires exactly one workflow")
        }

        val validated = WorkflowOutputSelectionValidator().validateAll(outputSelections)
        checkSendStepOutputs(model.steps.single(), validated)
        return validated
    }

    /**
     * Rejects a selection whose source step is an AsyncAPI send step; only the first offending
     * selection is named in the error.
     */
    private fun checkSendStepOutputs(
        workflow: ArazzoWorkflow,
        selections: List<ValidatedWorkflowOutputSelection>,
    ) {
        val sendStepIds = workflow.steps
            .filterIsInstance<AsyncStep>()
            .filter { it.action == StepObjectAction.Send }
            .map { it.stepId }
            .toSet()
        val selection = selections.firstOrNull { it.selection.stepId in sendStepIds }
            ?: return

        throw ContractException(
            "Invalid workflow output '${selection.selection.name}': " +
                "AsyncAPI send steps cannot provide workflow outputs; " +
                "select a receive step",
        )
    }

    private fun buildWorkflow(
        workflow: ArazzoWorkflow,
        selections: List<ValidatedWorkflowOutputSelection>,
    ): Pair<WorkflowObject, WorkflowInputDefinition> {
        // The registry is given the selections grouped by step id, so a step can publish the
        // outputs that the caller selected from it.
        val selectionsByStepId = selections.groupBy { it.selection.stepId }
        val registry = RequestRegistry(resolver = resolver, workflowOutputSelectionsByStepId = selectionsByStepId)
        // Steps are folded last to first, each applying its inputs and then its outputs to the
        // registry returned by the step after it.
        val (convertedSteps, outputRegistry) = workflow.steps.asReversed().fold(
            emptyList<WorkflowStep>() to registry,
        ) { (convertedSteps, registry), step ->
            consoleLog("Extrapolating Step ${step.stepId}")
            try {
                // Usage is charged once per step before it is built; when the rate limit is
                // exceeded the step is left out and the registry passes on unchanged, while any
                // other exception ends generation.
                LicenseResolver.utilize(
                    LicensedProduct.ENTERPRISE,
                    RalraroFeature.WORKFLOW_DESIGNED,
                    listOf(step.protocol),
                    emptySet<String>() + LicenseUsageContext.usageTags(),
                )
                val (newStep, newRegistry) = buildStep(step, registry, workflow)
                convertedSteps + newStep to newRegistry
            } catch (err: LicenseRateLimitExceededException) {
                consoleLog(err)
                consoleLog("Failed to generate Step ${step.stepId}, License Limit Exceeded\n")
                convertedSteps to registry
            }
        }

        // What stays unresolved under the "$inputs" prefix becomes the starting input schema, and
        // the mutations describe outputs and bindings per step.
        val (patterns, mutations) = outputRegistry.getPatternsAndOutputs("\$inputs")
        // AddOutput mutations are indexed by step id and key path so each selection can be
        // matched; for duplicate keys the last mutation wins.
        val availableAddedOutputs = mutations.asSequence()
            .filterIsInstance<Mutation.AddOutput>()
            .associateBy { it.stepId to it.entry.keyPath }
        val missingSelections = selections.filter {
            (it.selection.stepId to it.keyPath) !in availableAddedOutputs
        }
        // A selection is missing when its step was skipped for licensing or never produced that
        // key path, and generation stops instead of emitting a dangling output.
        if (missingSelections.isNotEmpty()) {
            throw ContractException(
                "Failed to generate workflow output(s) " +
                    missingSelections.joinToString { describeOutput(it) } +
                    ": the selected source step was skipped or did not produce the selected path",
            )
        }
        val resolvedArguments = buildWorkflowSteps(workflow, convertedSteps, mutations, patterns)
        val allMutations = mutations + resolvedArguments.generatedMutations

        // The converted steps were gathered in reverse, so asReversed restores workflow order;
        // each step receives only the mutations tagged with its own id.
        val steps = convertedSteps.asReversed().map { step ->
            step.buildSteps(allMutations.filter { it.stepId == step.stepId })
        }
        val workflowOutputs = selections.associate { selection ->
            val addOutput = availableAddedOutputs.getValue(selection.selection.stepId to selection.keyPath)
            selection.selection.name to OutputValue.Expression(ArazzoExpression(addOutput.entry.outputReference))
        }
        val workflowWithSteps = workflow.copy(
            inputs = JSONObjectPattern(resolvedArguments.inputSchema),
            steps = steps,
            outputs = workflow.outputs + workflowOutputs,
        )

        return WorkflowObject.from(workflowWithSteps) to WorkflowInputDefinition(
            name = workflow.workflowId,
            pattern = resolvedArguments.inputSchema,
            defaults = resolvedArguments.inputDefaults,
        )
    }

    /**
     * Produces the final input schema, extra mutations and per-step input defaults after binding
     * GraphQL arguments.
     */
    private fun buildWorkflowSteps(
        workflow: ArazzoWorkflow,
        steps: List<WorkflowStep>,
        mutations: List<Mutation>,
        inputDefaults: Map<String, Pattern>,
    ): GraphQLArgumentResolution {
        val stepsById = steps.associateBy(WorkflowStep::stepId)
        var resolution = GraphQLArgumentResolution(inputSchema = inputDefaults)

        // GraphQL steps are resolved last to first, each against the inputs of the steps before it
        for (index in workflow.steps.indices.reversed()) {
            // Steps dropped for licensing are absent from stepsById and, like non-GraphQL steps,
            // are skipped.
            val graphQLStep = stepsById[workflow.steps[index].stepId] as? GraphQLWorkflowStep ?: continue
            // Includes mutations generated by GraphQL steps handled earlier in this loop, which
            // sit later in the workflow.
            val availableOutputs = (mutations + resolution.generatedMutations).filterIsInstance<Mutation.AddOutput>()
            val registryAfterOutputs = graphQLStep.applyMutations(
                registry = RequestRegistry(resolver = graphQLStep.resolver),
                mutations = availableOutputs.filter { it.stepId == graphQLStep.stepId },
            )
            // Only the inputs of steps before this one are applied, nearest first, so an argument
            // binds to whatever an earlier step can supply.
            val registryAfterInputs = (index - 1 downTo 0).fold(registryAfterOutputs) { registry, previousIndex ->
                stepsById[workflow.steps[previousIndex].stepId]?.applyInputs(registry) ?: registry
            }
            val (graphQLInputs, generatedMutations) = registryAfterInputs.getPatternsAndOutputs("\$inputs")
            // Bindings that carry an input argument become JSON defaults for this step; bindings
            // without one are dropped.
            val jsonBindings = generatedMutations.filterIsInstance<BindGraphQLArgument>()
                .mapNotNull { it.inputArgument }
                .toMap()

            resolution = GraphQLArgumentResolution(
                inputSchema = resolution.inputSchema + graphQLInputs,
                generatedMutations = resolution.generatedMutations + generatedMutations,
                inputDefaults = if (jsonBindings.isEmpty()) {
                    resolution.inputDefaults
                } else {
                    // Defaults are keyed by step id, and new bindings are merged into any the step
                    // already had, overwriting matching keys.
                    resolution.inputDefaults + (
                        graphQLStep.stepId to
                            (resolution.inputDefaults[graphQLStep.stepId].orEmpty() + jsonBindings)
                        )
                },
            )
        }

        return resolution
    }

    private fun buildStep(
        step: ArazzoStep,
        registry: RequestRegistry,
        workflow: ArazzoWorkflow,
    ): Pair<WorkflowStep, RequestRegistry> {
        // The when covers the four step kinds; each wraps the source step in the builder for its
        // protocol.
        val workflowStep = when (step) {
            is HttpStep -> StepPatternBuilder(step, workflow, options)
            is AsyncStep -> StepBinder(step)
            is GrpcStep -> RpcStep(step)
            is GraphQLStep -> GraphQLWorkflowStep(step)
        }
        // Inputs are applied before outputs, so the step registers what it needs before publishing
        // what it provides.
        val outputsRegistry = workflowStep.applyOutputs(workflowStep.applyInputs(registry))
        return workflowStep to outputsRegistry
    }

    private fun Pattern.toOpenApiSchema(): Schema<*> {
        // Conversion always goes through an HTTP-protocol Feature, whichever protocol the pattern
        // came from.
        return Feature(protocol = RalraroProtocol.HTTP, name = "TODO").toOpenApiSchema(this)
    }

    /**
     * Walks a pattern and returns the type aliases reachable from it; the set of aliases already
     * visited stops recursion on self-referencing types.
     */
    private fun collectTypeAliases(pattern: Pattern, processedAliases: Set<String> = emptySet()): Set<String> =
        when (pattern) {
            is JSONObjectPattern -> processedAliases + pattern.pattern.values.flatMap { collectTypeAliases(it, processedAliases) }
            is ListPattern -> collectTypeAliases(pattern.pattern, processedAliases)
            is DeferredPattern -> {
                if (processedAliases.contains(pattern.typeAlias)) processedAliases
                else collectTypeAliases(pattern.resolvedHop(resolver), processedAliases + pattern.typeAlias)
            }
            is QueryParameterScalarPattern -> collectTypeAliases(pattern.pattern, processedAliases)
            is QueryParameterArrayPattern -> collectTypeAliases(pattern.pattern.single(), processedAliases)
            else -> processedAliases
        }

    private fun toSchemas(names: Set<String>): Map<String, Schema<*>> = names.associate {
        // Schemas are keyed by the alias name without its pattern delimiters and built from the
        // pattern the resolver returns for that alias.
        it.withoutPatternDelimiters() to resolver.getPattern(it).toOpenApiSchema()
    }

    companion object {
        /**
         * Writes text to "temp.arazzo.yaml" inside file, treated as a directory, overwriting any
         * file of that name, and generates from it.
         */
        fun generateFromText(
            text: String,
            file: File,
            settings: ArazzoSettings = ArazzoSettings(),
            outputSelections: List<WorkflowOutputSelection> = emptyList(),
        ): Pair<ArazzoObject, JSONObjectValue> {
            val artifact = file.resolve("temp.arazzo.yaml").apply { writeText(text) }
            return try {
                ArazzoSpecGenerator(
                    specFile = artifact,
                    options = settings,
                    outputSelections = outputSelections,
                ).toSpecification()
            } finally {
                // The temporary file is deleted in finally, so it is removed whether generation
                // succeeds or throws.
                artifact.delete()
            }
        }
    }

    /**
     * Formats one selection for the error listing selections that could not be generated.
     */
    private fun describeOutput(selection: ValidatedWorkflowOutputSelection): String =
        "'${selection.selection.name}' from step '${selection.selection.stepId}'"
}
