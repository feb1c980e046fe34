/*
 * Adapts a GraphQL workflow step to the request registry and rebuilds the step from the mutations
 * collected for it. applyInputs registers one output pattern per root field of the operation built
 * at construction, and applyMutations registers one parameter request per unique argument of the
 * operation extended by the output mutations. buildSteps flattens nested mutations and extends the
 * operation again. It then resolves the argument bindings into a locked operation and folds every
 * mutation into a copy of the step. The shared stepContext is built once and read by all three
 * phases.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.arazzo.internal.engine.expression.ValuePatternExtractor
import io.ralraro.arazzo.internal.graphql.response.PatternEntry
import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest
import io.ralraro.arazzo.internal.graphql2.GraphQLArgumentRequirement
import io.ralraro.arazzo.internal.graphql2.GraphQlArgumentResolver
import io.ralraro.arazzo.internal.graphql2.GraphQlExtrapolator
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.step.ActionType
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

internal class GraphQLStep(
    private val step: io.ralraro.arazzo.internal.step.GraphQLStep
) : WorkflowStep {
    companion object {
        /**
         * Shared across instances and used only to locate the value key of an optional output that
         * needs a presence guard.
         */
        private val expressionEvaluator = ValuePatternExtractor()

        /**
         * The pattern passed in is the data-wrapped one, so the produced output paths start under
         * response.body.data.<alias>.
         */
        private fun buildResponseResult(step: GraphQLStep, pattern: Pattern, entry: PatternEntry): Result<Mutation> {
            return Mutation.AddOutput.create(
                stepId = step.stepId, prefix = "response.body", pattern = pattern, entry = entry
            )
        }

        private fun buildMutationResult(
            step: GraphQLStep,
            argument: GraphQLArgumentRequirement,
            resolved: ResolvedRequest
        ): Result<BindGraphQLArgument> {
            // Always succeeds; the binding is not applied here but consumed later by
            // GraphQlArgumentResolver.resolveOperation in buildSteps.
            return Result.success(
                BindGraphQLArgument(
                    stepId = step.stepId,
                    resolvedRequest = resolved,
                    requirement = argument
                )
            )
        }

        /**
         * Mirrors the GraphQL response body shape: field "user" with pattern P becomes {"data":
         * {"user": P}}.
         */
        private fun wrapResponsePattern(response: io.ralraro.graphql.response.GraphQLResponsePattern, name: String): Pattern {
            val wrappedScalarPattern = JSONObjectPattern(mapOf(name to response.pattern))
            return JSONObjectPattern(mapOf("data" to wrappedScalarPattern))
        }
    }

    /**
     * Built once when the step object is created, so later changes to step.apiData are not seen by
     * this instance.
     */
    private val stepContext = step.apiData.buildOperation(step)
    override val stepId: String = step.stepId
    private val parallel = step.isLenient

    val resolver: Resolver
        get() = stepContext.resolver

    override fun applyInputs(serverUrl: RequestRegistry): RequestRegistry {
        // The escaped dollar yields a literal "$steps.<stepId>.outputs" expression prefix.
        val rootOutputPath = "\$steps.$stepId.outputs"
        val rootOutputs = stepContext.rootFields.map { root ->
            val parsedPattern = root.scenario.httpResponsePattern.body as? io.ralraro.graphql.response.GraphQLResponsePattern ?: error("Expected a GraphQL response pattern for root field '${root.fieldName}'")
            // Output paths use the alias but the input key uses the field name: alias "me" on
            // field "user" gives "$steps.s1.outputs.data.me" and "response.body.data.user".
            val outputPath = "$rootOutputPath.data.${root.aliasOrName}"
            val requestInputKey = "response.body.data." + root.fieldName
            val wrappedPattern = wrapResponsePattern(parsedPattern, root.aliasOrName)
            // Matching uses the bare field pattern, while the produced mutation carries the
            // data-wrapped pattern.
            OutputPattern(outputPath, "response.body", parsedPattern.pattern, requestInputKey) { entry ->
                buildResponseResult(this, wrappedPattern, entry)
            }
        }

        return serverUrl.addSteps(stepId, parallel, rootOutputPath, rootOutputs, step.outputs.keys)
    }

    override fun applyOutputs(serverUrl: RequestRegistry): RequestRegistry {
        // Outputs are already registered in applyInputs, so nothing further is added here.
        return serverUrl
    }

    fun applyMutations(
        registry: RequestRegistry,
        mutations: List<Mutation.AddOutput>,
    ): RequestRegistry {
        // Extrapolation takes the output mutations into account, so the argument list below can
        // include arguments that only exist after those outputs are added.
        val extrapolatedOperation = GraphQlExtrapolator.extrapolate(
            operation = stepContext,
            mutations = mutations
        )

        // Each unique argument becomes a request whose resolution yields a BindGraphQLArgument for
        // buildSteps.
        val requests = GraphQlArgumentResolver.uniqueArguments(extrapolatedOperation).map { argument ->
            ParamRequest(
                patternKey = argument.argumentName,
                pattern = argument.pattern,
                inputKey = argument.inputKey
            ) { resolved ->
                buildMutationResult(this, argument, resolved)
            }
        }
        return registry.addRequests(stepId, requests)
    }

    override fun buildSteps(mutations: List<Mutation>): io.ralraro.arazzo.internal.step.GraphQLStep {
        // Flattening first is required because the fold below throws on any MultiMutations it
        // meets.
        val flattenedMutations = mutations.flatMap(::flattenMutations)
        val parameterMutations = flattenedMutations.filterIsInstance<BindGraphQLArgument>()
        val outputMutations = flattenedMutations.filterIsInstance<Mutation.AddOutput>()
        val extrapolatedOperation = GraphQlExtrapolator.extrapolate(
            operation = stepContext,
            mutations = outputMutations
        )
        // Consumes the argument bindings and returns both the locked plan and the extra parameter
        // mutations it produced.
        val lockedOperation = GraphQlArgumentResolver.resolveOperation(
            stepName = stepId,
            plan = extrapolatedOperation,
            bindings = parameterMutations
        )

        // Parameter mutations from resolution are folded after the caller's mutations, so for the
        // same name and location they replace earlier ones; bindings are skipped here because
        // resolveOperation already used them.
        val updatedStep = (flattenedMutations + lockedOperation.parameterMutations).fold(step) { acc, mutation ->
            when (mutation) {
                is Mutation.AddOutput -> applyOutputMutation(acc, mutation)
                is Mutation.AddParameter -> applyParameter(
                    target = acc,
                    name = mutation.name,
                    location = mutation.parameterType,
                    resolved = mutation.resolvedRequest
                )

                is BindGraphQLArgument -> acc
                is Mutation.SetPayload -> throw UnsupportedOperationException("GraphQL steps do not have a request body payload")
                is Mutation.MultiMutations -> error("Nested mutations must be flattened before applying")
                is Mutation.CustomMutation<*> -> mutation.apply(acc)
            }
        }

        // The operation text is always replaced by the locked plan, whatever the original document
        // said.
        return updatedStep.copy(
            graphqlOperation = updatedStep.graphqlOperation.copy(
                operation = lockedOperation.plan.toDocumentString()
            ),
            successCriteria = with(WorkflowStep) {
                // Adds the check that the first GraphQL error entry is null only when no equal
                // criterion exists yet.
                updatedStep.successCriteria.addIfAbsent("\$response.body#/errors/0 == null")
            }
        )
    }

    private fun applyOutputMutation(
        target: io.ralraro.arazzo.internal.step.GraphQLStep,
        mutation: Mutation.AddOutput
    ): io.ralraro.arazzo.internal.step.GraphQLStep {
        val originalName = mutation.outputPath()
        val mappedOutputs = mutation.withOutput(target.outputs)
        // Only optional entries that require a presence guard get an END action; every other
        // output just updates the outputs map.
        if (!(mutation.entry.isOptional && mutation.entry.requiresOptionalPresenceGuard)) return target.copy(outputs = mappedOutputs)

        // If no value key can be derived from the pattern, the output is added without a guard.
        val valueKey = expressionEvaluator.resolveValue(
            pattern = mutation.pattern,
            resolver = target.resolver,
            path = originalName
        ) ?: return target.copy(outputs = mappedOutputs)
        val rawExpression = ArazzoSupport.appendPath(mutation.prefix, valueKey)

        val propertyExpression = ArazzoExpression(rawExpression).toJson()
        val allCriteria = target.onSuccess.flatMap { it.criteria } + target.successCriteria
        // Searches both onSuccess criteria and step success criteria, so applying the same guarded
        // output twice adds no second END action.
        if (with(WorkflowStep) { allCriteria.hasMatchingParam("$propertyExpression == null") }) {
            return target.copy(outputs = mappedOutputs)
        }

        // End the workflow when the guarded output is absent
        return target.copy(
            outputs = mappedOutputs,
            onSuccess = target.onSuccess + ArazzoSuccessAction(
                name = with(WorkflowStep) { valueKey.toEmptyCheckName("IsUnavailable") },
                type = ActionType.END,
                criteria = listOf(
                    Criteria(
                        condition = "$propertyExpression == null",
                        type = CriteriaType.SIMPLE
                    )
                )
            )
        )
    }

    private fun applyParameter(
        target: io.ralraro.arazzo.internal.step.GraphQLStep,
        name: String,
        location: ParameterLocation,
        resolved: ResolvedRequest
    ): io.ralraro.arazzo.internal.step.GraphQLStep {
        val parameter = StepParameter(
            name = name,
            type = location,
            value = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.from(resolved.resolution))
        )
        // Replaces any parameter with the same name and location, and the new one is appended at
        // the end of the list.
        val updatedParameters = target.parameters
            .filterNot { existing ->
                existing.name == name && existing.type == location
            } + parameter

        return target.copy(
            parameters = updatedParameters,
            dependsOn = (target.dependsOn.orEmpty() + resolved.distinctKeys).distinct()
        )
    }

    private fun flattenMutations(mutation: Mutation): List<Mutation> {
        // Recurses depth-first, keeping the original order of nested mutations.
        return if (mutation is Mutation.MultiMutations) {
            mutation.mutations.flatMap(::flattenMutations)
        } else {
            listOf(mutation)
        }
    }
}
