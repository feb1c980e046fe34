/*
 * Loads an Arazzo document file and turns it into runnable workflows. The factory methods read the
 * document, build step resolvers from the same file and document, and bundle them.
 * buildWorkflowGroup then converts each workflow object into an ArazzoWorkflow. Each of its steps
 * becomes an HTTP or async step, depending on the first resolver that matches it. Component inputs
 * become patterns in one default Resolver that every workflow shares.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.parser.models.step.AsyncApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.OpenApiStepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.validation.ArazzoWorkflowRunner
import io.ralraro.core.Resolver
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import java.io.File

class ArazzoSpecification(val arazzoObject: ArazzoObject, val matchers: List<StepResolver<*, *>>, val file: File) {
    companion object Factory {
        /**
         * Same as load, except that the document is read through ArazzoObject.readPartial.
         */
        fun loadPartial(file: File): ArazzoSpecification {
            val arazzoObject = ArazzoObject.readPartial(file)
            val matchers = StepResolver.resolversFor(file, arazzoObject)
            return ArazzoSpecification(arazzoObject, matchers, file)
        }
        fun load(file: File): ArazzoSpecification {
            val arazzoObject = ArazzoObject.read(file)
            val matchers = StepResolver.resolversFor(file, arazzoObject)
            return ArazzoSpecification(arazzoObject, matchers, file)
        }

        /**
         * Validation runs by default and is skipped only when the ARAZZO_VALIDATE flag is false.
         * otherFile is passed straight to the validator.
         */
        fun loadValidated(file: File, otherFile: File? = null): ArazzoSpecification {
            val spec = load(file)
            if (Flags.getBooleanValue("ARAZZO_VALIDATE", true)) {
                val validationResult = ArazzoWorkflowRunner(spec, otherFile).execute()
                // On failure, the header is logged first so that it comes before the errors that
                // throwOnFailure reports. The spec is returned only if execution gets past this
                // check.
                if (!validationResult.isSuccess()) {
                    consoleLog("""
                    Arazzo Specification ${file.nameWithoutExtension} is Invalid
                    Fix the errors using the validate command and try again, ERRORS:
                    """.trimIndent() + "\n")
                    validationResult.throwOnFailure()
                }
            }
            return spec
        }
    }

    fun buildWorkflowGroup(): ResolverGroup {
        // A document with no components gives an empty pattern map, so the default resolver adds
        // no patterns of its own.
        val componentPatterns = arazzoObject.components?.inputToRalraroPattern().orEmpty()
        val defaultResolver = Resolver(newPatterns = componentPatterns)
        return ResolverGroup(arazzoObject.workflows.map { it.toWorkflow(defaultResolver) })
    }

    private fun WorkflowObject.toWorkflow(resolver: Resolver): ArazzoWorkflow {
        // The workflow-level actions and parameters are resolved once. They are used both for the
        // workflow itself and, through withActions, for every step in it.
        val successActions = resolveSuccessActions(arazzoObject)
        val failureActions = resolveFailureActions(arazzoObject)
        val parameters = resolveParameters(arazzoObject)

        // A missing input schema accepts any value, and a missing dependsOn means the workflow has
        // no dependencies.
        return ArazzoWorkflow(workflowId, summary, description, inputSchemaToRalraroPattern(arazzoObject) ?: AnyValuePattern, dependsOn ?: emptyList(),
                steps.map { it.toStep().withActions(parameters = parameters, onSuccess = successActions, onFailure = failureActions) },
                successActions, failureActions, parameters, outputs.orEmpty(), resolver)
    }

    private fun StepObject.toStep(): ArazzoStep {
        // Matcher order matters because the first match wins. If that matcher's kind does not fit
        // the step's kind, conversion fails below instead of trying later matchers. For example,
        // an OpenApiData matcher that matches an AsyncApiStepObject leads to the exception.
        val matchingMatcher = matchers.firstOrNull { it.matches(this) } ?: throw ContractException("No matching API found for step: ${this.stepId}")

        // The resolver type and the step type must agree: OpenApiData goes with OpenApiStepObject,
        // and AsyncApiData goes with AsyncApiStepObject.
        if (matchingMatcher is OpenApiData && this is OpenApiStepObject) return toHttpStep(matchingMatcher)
        if (matchingMatcher is AsyncApiData && this is AsyncApiStepObject) return toAsyncStep(matchingMatcher)
        throw ContractException("No matching API found for step: ${this.stepId}")
    }

    private fun OpenApiStepObject.toHttpStep(matchingMatcher: OpenApiData): HttpStep {
        return HttpStep(description, stepId, resolveOperationId(), resolvePath(), workflowId, requestBody,
                resolveParameters(arazzoObject), resolveCriteria(arazzoObject), resolveSuccessActions(arazzoObject),
                resolveFailureActions(arazzoObject), outputs.orEmpty(), matchingMatcher, timeout, dependsOn)
    }

    /**
     * An explicit timeout always takes priority. Steps with any action other than Receive and no
     * timeout keep a null timeout.
     */
    private fun AsyncApiStepObject.toAsyncStep(matchingMatcher: AsyncApiData): AsyncStep {
        // Receive steps without an explicit timeout wait 6000 ms
        return AsyncStep(
            description, stepId, resolveOperationId(), resolvePath(), workflowId, requestBody,
            parameters = resolveParameters(arazzoObject), criteria = resolveCriteria(arazzoObject),
            successActions = resolveSuccessActions(arazzoObject), failureActions = resolveFailureActions(arazzoObject),
            outputs.orEmpty(), matchingMatcher, timeout = this.timeout ?: if (this.action == StepObjectAction.Receive) 6000L else null, dependsOn, action, correlationId
        )
    }
}
