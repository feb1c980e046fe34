/*
 * Turns one AsyncStep into workflow bindings and then rebuilds the step from the mutations those
 * bindings produce. applyInputs registers what the step exposes under its outputs expression: one
 * bound message for Send actions, otherwise the header and payload patterns. applyOutputs
 * registers what the step must be given: a correlation request for Receive actions, otherwise
 * header parameters and a payload. buildSteps then folds the mutations into copies of the step.
 * The step, its resolved operation and its action are fixed at construction, and one
 * ValuePatternExtractor is shared by every instance.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.arazzo.internal.engine.expression.ValuePatternExtractor
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.step.ActionType
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.resolvedHop

class StepBinder(private val step: AsyncStep) : WorkflowStep {
    override val stepId: String = step.stepId
    private val required: Boolean = step.isLenient
    private val operation: OperationDTO = step.apiData.resolveOperation(step)
    private val action: StepObjectAction = step.action

    override fun applyInputs(registry: RequestRegistry): RequestRegistry {
        if (action == StepObjectAction.Send) {
            // A Send action with no matching binding registers nothing and returns the registry
            // unchanged.
            val binding = StepBinding.from(operation, step, action) ?: return registry
            val pattern = binding.messagePattern
            val source = binding.messagePath
            // Only for Send: the OutputPattern is keyed by binding.outputPrefix, while the step
            // itself is still registered under the plain outputs expression.
            return registry.addSteps(stepId, required, "\$steps.${step.stepId}.outputs", listOf(
                OutputPattern(binding.outputPrefix(step.stepId), source, pattern) { entry ->
                    Mutation.AddOutput.create(step.stepId, source, binding.outputPattern, entry)
                }
            ), step.outputs.keys)
        }

        val source = "\$steps.${step.stepId}.outputs"
        val pattern = resolvedHop(operation.payloadPattern, step.resolver)
        val headerPattern = (operation.headersPattern!! as JSONObjectPattern).copy(typeAlias = "(header)")
        val outputs = buildList {
            // The header output is added only when the header object has at least one key, and the
            // payload output only when it is not a NullPattern. The list can therefore be empty,
            // and the step is still registered with its declared output keys.
            if (headerPattern.pattern.isNotEmpty()) {
                add(OutputPattern(source, "message.header", headerPattern) { entry ->
                    Mutation.AddOutput.create(step.stepId, "message.header", headerPattern, entry)
                })
            }
            if (pattern !is NullPattern) {
                add(OutputPattern(source, "message.payload", pattern) { entry ->
                    Mutation.AddOutput.create(step.stepId, "message.payload", pattern, entry)
                })
            }
        }
        return registry.addSteps(stepId, required, source, outputs, step.outputs.keys)
    }

    override fun applyOutputs(registry: RequestRegistry): RequestRegistry {
        if (action == StepObjectAction.Receive) {
            val binding = StepBinding.from(operation, step, action) ?: return registry
            // For Receive, the resolved request becomes the step's correlationId, and its keys are
            // merged into dependsOn without duplicates.
            return registry.addRequest(step.stepId, binding.messagePattern) { request ->
                Result.success(Mutation.CustomMutation(step.stepId, AsyncStep::class) { current: AsyncStep ->
                    val value = ArazzoValue.from(request.resolution)
                    current.copy(
                        dependsOn = (current.dependsOn.orEmpty() + request.distinctKeys).distinct(),
                        correlationId = value
                    )
                })
            }
        }
        // The binding is looked up with the reversed action, and it may be null. Receive never
        // reaches this point because it returned above.
        val binding = StepBinding.from(operation, step, action.reverse())
        val headerInputs = operation.headerParameters(binding)
        val payloadPattern = resolvedHop(operation.payloadPattern, step.resolver)
        // When there is no binding, the resolved payload pattern is used unchanged.
        val finalPayloadPattern = binding?.applyTo(payloadPattern) ?: payloadPattern
        // Header requests are added only when at least one header parameter was built.
        val registryWithHeaderInputs = when (headerInputs.isNotEmpty()) {
            true -> registry.addRequests(step.stepId, headerInputs)
            else -> registry
        }
        return when (finalPayloadPattern !is NullPattern) {
            // The payload is set with a null content type.
            true -> registryWithHeaderInputs.addRequest(step.stepId, finalPayloadPattern) { request ->
                Mutation.SetPayload.create(step.stepId, null, request)
            }
            else -> registryWithHeaderInputs
        }
    }

    override fun buildSteps(mutations: List<Mutation>): AsyncStep {
        // Mutations apply in list order, each to the step returned by the previous one, so a later
        // SetPayload replaces an earlier request body. MultiMutations recurse through a fresh
        // binder built from the current step. A GraphQL argument binding fails the whole fold.
        return mutations.fold(step) { current, mutation ->
            when (mutation) {
                is Mutation.AddOutput -> bindOutput(current, mutation)
                is Mutation.SetPayload -> withRequestBody(current, mutation.contentType, mutation.resolvedRequest)
                is Mutation.AddParameter -> withParameter(current, mutation.name, mutation.parameterType, mutation.resolvedRequest)
                is Mutation.MultiMutations -> StepBinder(current).buildSteps(mutation.mutations)
                is Mutation.CustomMutation<*> -> mutation.apply(current) as AsyncStep
                is BindGraphQLArgument -> throw IllegalArgumentException("A GraphQL argument binding cannot be applied to an AsyncAPI step")
            }
        }
    }

    private fun OperationDTO.headerParameters(binding: StepBinding?): List<ParamRequest> {
        val headerPattern = headersPattern!! as JSONObjectPattern
        val finalHeaderPattern = binding?.applyToHeaders(headerPattern) ?: headerPattern
        return finalHeaderPattern.pattern.buildInputs(ParameterLocation.HEADER)
    }

    // For presence guards, adds an END action that fires when the output is missing,
    // unless such a criterion is already part of the step.
    private fun bindOutput(step: AsyncStep, mutation: Mutation.AddOutput): AsyncStep {
        val outputs = mutation.withOutput(step.outputs)
        // Only optional entries that require a presence guard go on to get an END action. All
        // other entries just record the output.
        if (!(mutation.entry.isOptional && mutation.entry.requiresOptionalPresenceGuard)) return step.copy(outputs = outputs)

        // If the resolver finds no target path, the output is recorded without a guard.
        val target = resolver.resolveValue(mutation.pattern, step.resolver, mutation.outputPath())
            ?: return step.copy(outputs = outputs)

        val expression = ArazzoSupport.appendPath(mutation.prefix, target)
        // Criteria are gathered from every onSuccess action and from successCriteria, so a
        // matching condition in either place stops a duplicate guard.
        val successCriteria = step.onSuccess.flatMap { it.criteria } + step.successCriteria

        // The check compares the exact condition string, the JSON form of the expression followed
        // by " == null", so it must stay identical to the criterion built below.
        if (with(WorkflowStep) { successCriteria.hasMatchingParam("${ArazzoExpression(expression).toJson()} == null") }) return step.copy(outputs = outputs)

        val onSuccess = step.onSuccess + ArazzoSuccessAction(
            name = with(WorkflowStep) { target.toEmptyCheckName("IsMissing") },
            type = ActionType.END,
            criteria = listOf(Criteria(condition = "${ArazzoExpression(expression).toJson()} == null", type = CriteriaType.SIMPLE))
        )
        return step.copy(outputs = outputs, onSuccess = onSuccess)
    }

    private fun withRequestBody(step: AsyncStep, contentType: String?, request: ResolvedRequest): AsyncStep {
        val requestBody = RequestBodyObject(
            contentType = contentType,
            payload = ArazzoValue.from(request.resolution)
        )
        return step.copy(
            requestBody = requestBody,
            dependsOn = (step.dependsOn.orEmpty() + request.distinctKeys).distinct()
        )
    }

    private fun withParameter(step: AsyncStep, name: String, parameterType: ParameterLocation, request: ResolvedRequest): AsyncStep {
        val value = ArazzoValue.from(request.resolution)
        val expressionValue = ArazzoResolvableValue.LiteralOrExpression(value)
        // Any parameter with the same name and location is dropped first, so the last mutation for
        // a parameter wins and parameters never repeat.
        val parameters = step.parameters
            .filterNot { it.name == name && it.type == parameterType } + StepParameter(name, parameterType, expressionValue)
        // dependsOn keeps its existing order, with new keys added after it and duplicates removed.
        return step.copy(
            parameters = parameters,
            dependsOn = (step.dependsOn.orEmpty() + request.distinctKeys).distinct()
        )
    }

    companion object {
        /**
         * A single extractor is shared by every StepBinder and used only inside bindOutput.
         */
        private val resolver =  ValuePatternExtractor()
    }
}
