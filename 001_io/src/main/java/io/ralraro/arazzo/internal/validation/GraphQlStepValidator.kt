/*
 * Validates a GraphQL step of an Arazzo workflow through the StepValidator interface. The GraphQL
 * operation is built lazily from the step's apiData, and both the delegate GraphQLStepValidator
 * and the response JSON pattern are derived from it, so the first check that touches either one
 * triggers the build. Criteria from successCriteria, onSuccess and onFailure are evaluated against
 * the response pattern. Outputs are resolved as paths in that pattern, and resolveNext threads
 * each output's pattern into the context for later steps.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.candidate.ConditionCandidates
import io.ralraro.arazzo.internal.conversion.mapResults
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaCombiner
import io.ralraro.arazzo.internal.step.FailureAction
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.graphqlResponsePattern
import io.ralraro.arazzo.internal.graphql.GraphQLOperation
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.arazzo.internal.step.toExpressionName
import io.ralraro.arazzo.internal.validation.graphql.GraphQLStepValidator
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.toFailure

class GraphQlStepValidator(
    override val step: GraphQLStep,
    private val options: ConditionResolver = ConditionResolver()
) : StepValidator {

    /**
     * The operation is built at most once per validator; if buildOperation throws, the exception
     * reaches whichever check touched it first.
     */
    private val openapi: GraphQLOperation by lazy {
        step.apiData.buildOperation(step)
    }

    private val graphQlValidator: GraphQLStepValidator by lazy {
        GraphQLStepValidator(step, openapi)
    }

    private val responsePattern: JSONObjectPattern by lazy {
        openapi.graphqlResponsePattern()
    }

    /**
     * Delegates to the GraphQL validator's parameter validation with the given context.
     */
    override fun checkStepOutputs(context: ValidationContext): Result = graphQlValidator.validateParameters(context)
    /**
     * Always succeeds; criteria are evaluated in checkParameters, checkSuccess and checkFailure
     * instead.
     */
    override fun checkCriteria(context: ValidationContext): Result = Result.Success()

    /**
     * Both the document check and the operation check run, and their results are combined, so one
     * failing does not hide the other.
     */
    override fun checkPayload(context: ValidationContext): Result = Result.fromResults(
        listOf(
            graphQlValidator.validateDocument(),
            graphQlValidator.validateOperation(step.graphqlOperation, context)
        )
    )

    /**
     * Evaluates successCriteria; any exception, including one from the lazy operation build,
     * becomes a failure, and the breadcrumb is added on both the success and failure paths.
     */
    override fun checkParameters(context: ValidationContext): Result = runCatching {
        evaluateCriteria(step.successCriteria, context)
    }.getOrElse { it.toFailure() }.breadCrumb("SUCCESS-CRITERIA")

    /**
     * Each onSuccess action's criteria are evaluated separately, and each result is tagged with
     * ON-SUCCESS and the action name.
     */
    override fun checkSuccess(context: ValidationContext): Result = Result.fromResults(
        step.onSuccess.mapResults(
            keep = { action, result -> result.breadCrumb("ON-SUCCESS.${action.name}") },
            apply = { checkOnSuccessCriteria(context, it) }
        )
    )

    override fun checkFailure(context: ValidationContext): Result = Result.fromResults(
        step.onFailure.mapResults(
            keep = { action, result -> result.breadCrumb("ON-FAILURE.${action.name}") },
            apply = { checkOnFailureCriteria(context, it) }
        )
    )

    /**
     * Checks each output expression by resolving it against the response pattern, tagging each
     * result with the output name.
     */
    override fun checkNext(context: ValidationContext): Result = Result.fromResults(
        step.outputs.toArazzoExpressions().entries.mapResults(
            keep = { entry, result -> result.breadCrumb(entry.key) },
            apply = { validateOutputMapping(it) }
        )
    )

    override fun resolveNext(context: ValidationContext): ValidationContext {
        // fold carries the context forward, so each output's pattern is added on top of the
        // earlier ones; for example, output token of step login is registered as
        // steps.login.outputs.token.
        return step.outputs.toArazzoExpressions().entries.fold(context) { currentContext, entry ->
            val outputName = entry.key
            val expression = entry.value
            runCatching {
                currentContext.withPattern(
                    name = "steps.${step.stepId}.outputs.$outputName",
                    pattern = pathResolver.resolvePath(responsePattern, openapi.resolver, expression.strip())
                )
            }.getOrElse {
                // A resolution failure is rethrown as a ContractException that keeps the original
                // cause and names OUTPUTS.<name>, which stops the fold at the first output that
                // cannot be resolved.
                throw ContractException(
                    """
                    |Could not resolve output '$outputName' for step '${step.stepId}'.
                    |
                    |Expression: ${expression.expression}
                    |Source: GraphQL response
                    |
                    |Subsequent steps cannot use this output.
                    """.trimMargin(),
                    "OUTPUTS.$outputName",
                    it
                )
            }
        }
    }

    private fun evaluateCriteria(criteria: List<Criteria>, context: ValidationContext): Result {
        // All criteria are merged into one condition, which is then evaluated against candidates
        // drawn from the response pattern.
        val combinedCondition = CriteriaCombiner.combineAll(criteria)
        val candidates = ConditionCandidates(responsePattern, openapi.resolver)
        // The caller's context is merged with one built from the operation's resolver and response
        // pattern before named matching.
        val resolvedContext = context.merge(ValidationContext(openapi.resolver, responsePattern))
        val resolvedByExpression = combinedCondition.evaluate(candidates, options)
        // Each resolved value is matched in the merged context under the name derived from its
        // expression.
        val results = resolvedByExpression.map { (expression, resolved) ->
            resolvedContext.matchNamed(expression.toExpressionName(), resolved)
        }
        // The per-expression results are combined into a single Result.
        return Results(results).toResultIfAnyWithCauses()
    }

    private fun checkOnSuccessCriteria(context: ValidationContext, action: ArazzoSuccessAction): Result =
        evaluateCriteria(action.criteria, context)

    private fun checkOnFailureCriteria(context: ValidationContext, action: FailureAction): Result =
        evaluateCriteria(action.criteria, context)

    // Resolving the path is the check itself; a failure surfaces as an exception.
    private fun validateOutputMapping(entry: Map.Entry<String, ArazzoExpression>): Result {
        pathResolver.resolvePath(responsePattern, openapi.resolver, entry.value.strip())
        return Result.Success()
    }

    companion object {
        /**
         * Held in the companion object, so one resolver instance is shared by all validators.
         */
        private val pathResolver = PatternPathResolver()
    }
}
