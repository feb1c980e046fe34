/*
 * Turns a partly written Arazzo file into a completed Arazzo document and a generated example
 * value of each workflow's inputs. The constructor loads the file and builds the workflow group
 * and a resolver once. generateArazzo then extrapolates each workflow step by step, passing a
 * RequestRegistry through the steps to derive the workflow's input pattern and per-step
 * parameters, and merges the results back into the document. The input patterns are keyed by
 * workflow and by each dependent step and generated into a value. Every type alias those patterns
 * reach becomes a component schema, and both schema conversion and alias lookup go through the
 * shared resolver.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.arazzo.internal.runner.ArazzoContractTests
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.ComponentsObject
import io.ralraro.arazzo.internal.parser.models.InfoObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.core.Feature
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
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

class ArazzoSpecGenerator(private val sourceFile: File) {
    /**
     * All three fields are computed at construction, so a file that cannot be loaded fails when
     * the generator is created, before any method is called.
     */
    private val document = ArazzoSpecification.loadPartial(sourceFile)
    private val specContent = document.buildWorkflowGroup()
    private val resolver: Resolver = specContent.toResolver()

    companion object {
        fun generateFromText(content: String, directory: File): Pair<ArazzoObject, JSONObjectValue> {
            // The file name is fixed, so an existing temp.arazzo.yaml in the directory is
            // overwritten and then removed; the finally block deletes it whether generation
            // succeeds or throws.
            val temporaryFile = directory.resolve("temp.arazzo.yaml")
            temporaryFile.writeText(content)
            try {
                return ArazzoSpecGenerator(temporaryFile).generateArazzo()
            } finally {
                temporaryFile.delete()
            }
        }
    }

    fun generateArazzo(): Pair<ArazzoObject, JSONObjectValue> {
        logger.log("Reading and Generating Arazzo Specification from ${sourceFile.path}")
        logger.boundary()

        // foldRight visits workflows from last to first, so each ExtrapolatedWorkflow is appended
        // in the reverse of document order; the document is carried along so each workflow
        // replaces its existing entry or is added.
        val (updatedDocument, patterns) = specContent.steps.foldRight(document.arazzoObject to emptyList<ExtrapolatedWorkflow>()) { workflow, (document, allPatterns) ->
            logger.log("Extrapolating Workflow ${workflow.workflowId}")
            val (workflowObject, pattern) = extrapolateWorkflow(workflow)
            document.updateElseAdd(workflowObject) to allPatterns + pattern
        }

        val dependenciesByWorkflow = WorkflowDependencies(updatedDocument).dependenciesByWorkflow()
        // Each workflow gets a DEFAULT entry holding its full input pattern, plus one entry per
        // dependent step, keyed by the step joined with its action or with an empty string,
        // holding only the input keys that step lists as relevant.
        val workflowSteps: JSONObjectPattern = patterns.associate { workflow ->
            val workflowDependencies = dependenciesByWorkflow[workflow.name].orEmpty()
            val workflowStepReversePatterns = workflowDependencies.associate { workflowStep ->
                joinPaths(workflowStep.step, workflowStep.action ?: "") to JSONObjectPattern(workflow.pattern.filterKeys { it in workflowStep.relevantSteps })
            }
            workflow.name to JSONObjectPattern(mapOf("DEFAULT" to JSONObjectPattern(workflow.pattern)) + workflowStepReversePatterns)
        }.let(::JSONObjectPattern)

        val workflowStepsValue: JSONObjectValue = workflowSteps.generate(resolver)

        // reduce needs at least one extrapolated workflow and throws on an empty list; with Map
        // addition, a key present in several workflows keeps the value from the later map in the
        // list.
        val combinedPattern = patterns.map { it.pattern }.reduce { acc, pattern -> acc + pattern }
        val schemaReferenceNames = collectAliases(JSONObjectPattern(combinedPattern))
        val arazzoObject = updatedDocument.copy(
            info = document.arazzoObject.info ?: InfoObject(
                title = "${sourceFile.nameWithoutExtension} Spec",
                version = "1.0.0"
            ),
            components = ComponentsObject(toComponentSchemas(schemaReferenceNames))
        )

        return arazzoObject to workflowStepsValue
    }

    private fun extrapolateWorkflow(
        workflow: ArazzoWorkflow,
    ): Pair<WorkflowObject, ExtrapolatedWorkflow> {
        val initialAccumulator: Pair<List<StepRequestBuilder>, RequestRegistry> = emptyList<StepRequestBuilder>() to RequestRegistry(resolver)
        // Steps are folded from last to first, with the registry passed from each step to the one
        // before it; accSteps is therefore built in reverse, which asReversed undoes below.
        val (steps: List<StepRequestBuilder>, finalRegistry: RequestRegistry) = workflow.steps.foldRight(initialAccumulator) { step, (accSteps, registry) ->
            consoleLog("Extrapolating Step ${step.stepId}")
            // A step that exceeds the license limit is skipped and the accumulator is passed on unchanged
            try {
                LicenseResolver.utilize(
                    LicensedProduct.ENTERPRISE,
                    RalraroFeature.WORKFLOW_DESIGNED,
                    listOf(step.protocol),
                    emptySet<String>() + ArazzoContractTests.selectedTags
                )
                val (recordedStep, updatedRegistry) = extrapolateStep(step, registry)
                (accSteps + recordedStep to updatedRegistry)
            } catch (e: LicenseRateLimitExceededException) {
                consoleLog(e)
                consoleLog("Failed to generate Step ${step.stepId}, License Limit Exceeded\n")
                accSteps to registry
            }
        }

        // Once every step has been seen, the registry yields the workflow's input pattern and the
        // anchors that tie input parameters to steps; each step receives only the anchors carrying
        // its own stepId.
        val (headPattern, parameterAnchors) = finalRegistry.collectPatterns("\$inputs")
        val recordedSteps = steps.asReversed().map { step ->
            step.collectParams(parameterAnchors.filter { anchor -> anchor.stepId == step.stepId })
        }

        val generatedWorkflow = workflow.copy(inputs = JSONObjectPattern(headPattern), steps = recordedSteps)
        return WorkflowObject.from(generatedWorkflow) to ExtrapolatedWorkflow(workflow.workflowId, headPattern)
    }

    private fun extrapolateStep(
        step: ArazzoStep,
        registry: RequestRegistry
    ): Pair<StepRequestBuilder, RequestRegistry> {
        val stepBuilder = when (step) {
            is HttpStep -> StepProcessor(step)
            is AsyncStep -> StepBuilder(step)
        }
        // toOptional reads the incoming registry, and its result feeds toRequired, which returns
        // the registry handed to the next step in the fold.
        val optionalMapper = stepBuilder.toOptional(registry)
        return stepBuilder to stepBuilder.toRequired(optionalMapper)
    }

    private fun toSchema(pattern: Pattern): Schema<*> {
        return Feature(name = "TODO", protocol = RalraroProtocol.HTTP).toOpenApiSchema(pattern)
    }

    private fun collectAliases(
        pattern: Pattern,
        aliases: Set<String> = emptySet(),
    ): Set<String> {
        // The alias set holds the deferred types already on the current path, so a
        // self-referencing type stops recursing instead of looping; sibling values of an object
        // start from the same set and their results are unioned, and single() throws unless a
        // query array wraps exactly one pattern.
        return when (pattern) {
            is JSONObjectPattern -> pattern.pattern.values.flatMap { collectAliases(it, aliases) }.toSet()
            is ListPattern -> collectAliases(pattern.pattern, aliases)
            is DeferredPattern -> {
                if (aliases.contains(pattern.typeAlias)) aliases
                else collectAliases(resolvedHop(pattern, resolver), aliases + pattern.typeAlias)
            }
            is QueryParameterScalarPattern -> collectAliases(pattern.pattern, aliases)
            is QueryParameterArrayPattern -> collectAliases(pattern.pattern.single(), aliases)
            else -> aliases
        }
    }

    private fun toComponentSchemas(names: Set<String>): Map<String, Schema<*>> {
        return names.associate {
            // Each name is looked up through the resolver with its delimiters intact, and the
            // resulting schema is stored under the name with the delimiters removed.
            val pattern: Pattern = resolver.getPattern(it)
            it.withoutPatternDelimiters() to toSchema(pattern)
        }
    }
}
