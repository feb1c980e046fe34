/*
 * Builds named examples for each step of every workflow in a resolved Arazzo group, once per input
 * context read from the spec file. Steps are folded in order, so each step's runner sees the
 * context and examples produced by earlier steps. Partial results are then turned into HTTP or
 * async examples.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.ResolverGroup
import io.ralraro.arazzo.internal.runner.ArazzoContractTests
import io.ralraro.arazzo.internal.runner.WorkflowInputs
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import java.io.File

class ExampleGenerator(private val document: ResolverGroup, specFile: File) {
    /**
     * Loads the Arazzo specification from the file and builds its resolver group.
     */
    constructor(file: File, specFile: File) : this(ArazzoSpecification.load(file).buildWorkflowGroup(), specFile)

    private val specReader = WorkflowInputs(specFile)

    fun generateExamples(): List<Example<out ArazzoStep>> {
        return document.steps.flatMap { operations ->
            specReader.contextsFor(operations.workflowId)
                .map(::ExtendedContext)
                .flatMap { context ->
                    consoleLog("Generating Examples for Workflow ${operations.workflowId}, Context: ${context.baseKey}")
                    // Only the accumulated examples are kept, and the fold's final context is
                    // dropped.
                    generateForWorkflow(operations, context).second
                }
        }.flatMap {
            // For example, context "ctx" and step "login" give the name "ctx_login".
            val name = listOf(it.contextName, it.stepNode.stepId).joinToString("_")
            when(it) {
                is HttpPartialExampleData -> {
                    // HTTP data has its defaults filled in before it is converted to a value.
                    val example = it.applyDefaults()
                    listOf(Example.HttpExample(name, example.toValue(), it.step))
                }
                is AsyncPartialExampleData -> {
                    // Async data may involve two steps, and steps sharing an API unique key are
                    // emitted once, each with the same completed value.
                    listOfNotNull(it.step, it.otherStep).distinctBy { step -> step.apiData.uniqueKey() }.map { step ->
                        Example.AsyncExample(name, it.complete().toValue(), step)
                    }
                }
            }
        }
    }

    private fun generateForWorkflow(workflow: ArazzoWorkflow, context: ExtendedContext): Pair<ExtendedContext, List<PartialExampleData<*>>> {
        // Each step's returned pair replaces the accumulator, carrying context and examples
        // forward in step order.
        return workflow.steps.fold(Pair(context, emptyList())) { (context, examples), step ->
            consoleLog("Generating Examples for Step ${step.stepId}")
            try {
                // Checks license usage for example generation before each step, passing the
                // selected contract-test tags.
                LicenseResolver.utilize(
                    LicensedProduct.ENTERPRISE,
                    RalraroFeature.EXAMPLES_GENERATED,
                    emptyList(),
                    emptySet<String>() + ArazzoContractTests.selectedTags,
                )
                generateForStep(step, workflow, context, examples)
            } catch (e: LicenseRateLimitExceededException) {
                consoleLog(e)
                consoleLog("Failed to generate for Step ${step.stepId}, License Limit Exceeded\n")
                // On a rate-limit failure the step is skipped, the accumulator passes through
                // unchanged, and later steps still run.
                Pair(context, examples)
            }
        }
    }

    private fun generateForStep(step: ArazzoStep, workflow: ArazzoWorkflow, context: ExtendedContext, existingExamples: List<PartialExampleData<*>>): Pair<ExtendedContext, List<PartialExampleData<*>>> {
        val stepRunner = StepRunner.DEFAULT.createRunner(workflow, step)
        return runCatching {
            stepRunner.execute(context, existingExamples)
        }.getOrElse {
            logger.debug(it, "Failed to generate Examples for Step ${step.stepId}")
            Pair(context, existingExamples)
        }
    }
}
