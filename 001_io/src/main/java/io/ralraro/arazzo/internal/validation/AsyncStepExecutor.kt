/*
 * Validates one asynchronous Arazzo step against the AsyncAPI operation it resolves to, and tags
 * each returned Result with a breadcrumb for the step section it concerns. The operation's header
 * and payload patterns are wrapped into one "message" object pattern, so criteria and output
 * expressions are evaluated against message.header and message.payload. Criteria checks merge the
 * caller's ValidationContext with a context built from that message pattern, while resolveNext
 * returns a new context holding each output's resolved pattern for later steps. The step's action
 * (Send or Receive) decides which parameter, header and payload rules apply.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.candidate.ConditionCandidates
import io.ralraro.arazzo.internal.conversion.mapResults
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.engine.expression.ValuePatternExtractor
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaCombiner
import io.ralraro.arazzo.internal.step.FailureAction
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.arazzo.internal.step.toExpressionName
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.utilities.mapZip

/**
 * config is handed to criteria evaluation in matchExpressions; a default ConditionResolver is used
 * when none is given.
 */
class AsyncStepExecutor(
    override val step: AsyncStep,
    private val config: ConditionResolver = ConditionResolver()
) : StepValidator {
    /**
     * Shared by every executor instance; used to resolve output expressions in checkNext and
     * resolveNext.
     */
    companion object {
        private val pathResolver = PatternPathResolver()
        private val expressionMatcher = ValuePatternExtractor()
    }

    /**
     * Resolved once at construction and reused by every check below.
     */
    private val operation = step.apiData.resolveOperation(step)
    private val action = step.action

    /**
     * Despite its name, this validates the step's parameters: their locations always, and header
     * values only for non-Receive steps, all tagged PARAMETER.
     */
    override fun checkStepOutputs(context: ValidationContext): Result {
        val parameters = checkParameterTypes()
        if (action == StepObjectAction.Receive) return parameters.breadCrumb("PARAMETER")

        val headers = matchHeaders(context)
        return Result.fromResults(listOf(parameters, headers)).breadCrumb("PARAMETER")
    }

    override fun checkCriteria(context: ValidationContext): Result = Result.Success()

    /**
     * A Receive step must carry no payload. For other actions, a missing payload passes only when
     * the operation expects NullPattern, and a present payload is matched against the operation's
     * payload pattern.
     */
    override fun checkPayload(context: ValidationContext): Result {
        val expectedPayload = operation.payloadPattern
        val bodyValue = step.requestBody?.payload

        if (action == StepObjectAction.Receive) {
            return if (bodyValue == null) Result.Success()
            else Result.Failure("Expected no message payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        }

        if (bodyValue == null) {
            return if (expectedPayload == NullPattern) Result.Success()
            else Result.Failure("Expected message payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        }

        return context.matchValue(bodyValue, expectedPayload).breadCrumb("REQUEST_BODY.PAYLOAD")
    }

    /**
     * Evaluates successCriteria. Any Throwable raised while combining or evaluating becomes a
     * failure instead of escaping, and the outcome is tagged SUCCESS-CRITERIA.
     */
    override fun checkParameters(context: ValidationContext): Result {
        return try {
            matchExpressions(step.successCriteria, context)
        } catch (e: Throwable) {
            e.toFailure()
        }.breadCrumb("SUCCESS-CRITERIA")
    }

    /**
     * Each onSuccess action's criteria are matched on their own and tagged ON-SUCCESS.<name>.
     * Unlike checkParameters, exceptions thrown here are not caught.
     */
    override fun checkSuccess(context: ValidationContext): Result =
        Result.fromResults(step.onSuccess.mapResults(keep = ::breadcrumbOnSuccess) {
            matchOnSuccessCriteria(context, it)
        })

    override fun checkFailure(context: ValidationContext): Result =
        Result.fromResults(step.onFailure.mapResults(keep = ::breadcrumbOnFailure) {
            matchOnFailureCriteria(context, it)
        })

    /**
     * Requires presence checks for optional outputs. An output is checked only when its expression
     * resolves to a value in the message pattern and the context has a recorded value for that
     * output name. Each such output must then be null-checked somewhere in the step's criteria.
     */
    override fun checkNext(context: ValidationContext): Result {
        val messagePattern = operation.buildMessagePattern(step.resolver)
        val recordedValues = context.valuesOrDefault(step.stepId, step.outputs.keys)
        val expressionsToCheck = step.outputs.toArazzoExpressions().mapNotNull { (outputName, expression) ->
            val matchedValue = expressionMatcher.resolveValue(messagePattern, step.resolver, expression.expression) ?: return@mapNotNull null
            if (outputName !in recordedValues) return@mapNotNull null
            // In this template the first $ is literal because another $ follows it, so a matched
            // value v becomes the string "$v".
            expression to "$$matchedValue"
        }
        return Result.fromResults(expressionsToCheck.mapResults(keep = ::breadcrumbOnSuccessPair) {
            matchOutputPresence(it)
        })
    }

    /**
     * Outputs are folded in order, so each resolved pattern is added to the context produced for
     * the previous output under steps.<stepId>.outputs.<name>. The first output that cannot be
     * resolved aborts the fold with a ContractException tagged OUTPUTS.<name>, so no partial
     * context is returned.
     */
    override fun resolveNext(context: ValidationContext): ValidationContext {
        val messagePattern = operation.buildMessagePattern(step.resolver)
        return step.outputs.toArazzoExpressions().entries.fold(context) { currentContext, (outputName, expression) ->
            try {
                val resolvedOutputPattern = pathResolver.resolvePath(messagePattern, step.resolver, expression.strip())
                currentContext.withPattern("steps.${step.stepId}.outputs.$outputName", resolvedOutputPattern)
            } catch (e: Throwable) {
                throw ContractException(
                    """
                    |Could not resolve output '$outputName' for step '${step.stepId}'.
                    |
                    |Expression: ${expression.expression}
                    |Source: AsyncAPI message payload
                    |
                    |Subsequent steps cannot use this output.
                    """.trimMargin(),
                    "OUTPUTS.$outputName",
                    e
                )
            }
        }
    }

    /**
     * Used for successCriteria and for the criteria of each onSuccess and onFailure action.
     * Criteria are combined first, then evaluated against candidates built from the message
     * pattern. Each (expressionKey, pattern) pair that comes back is matched by name in the merged
     * context.
     */
    private fun matchExpressions(criteria: List<Criteria>, context: ValidationContext): Result {
        val combinedCriteria = CriteriaCombiner.combineAll(criteria)
        val messagePattern = operation.buildMessagePattern(step.resolver)
        // Adding the step's resolver and message pattern to the caller's context lets named
        // expressions be looked up against this message.
        val merged = context.merge(ValidationContext(resolver = step.resolver, patternContext = messagePattern))
        val candidates = ConditionCandidates(pattern = messagePattern, resolver = step.resolver)
        val results = combinedCriteria.evaluate(candidates, config).map { (expressionKey, pattern) ->
            merged.matchNamed(expressionKey.toExpressionName(), pattern)
        }
        return Results(results).toResultIfAnyWithCauses()
    }

    /**
     * Produces one result per missing header reported by the key check and one per header paired
     * by name between the operation pattern and the step's values.
     */
    private fun matchHeaders(context: ValidationContext): Result {
        // The operation's headers pattern must be a JSONObjectPattern, because this cast throws
        // otherwise.
        val headerPattern = (operation.headersPattern as JSONObjectPattern).pattern
        val stepHeaders = step.parametersByLocation(ParameterLocation.HEADER)
        val missingHeaders = step.resolver.findKeyErrorList(headerPattern, stepHeaders).map {
            it.missingKeyToResult("header", ArazzoMismatchMessages)
        }
        val headerMatches = mapZip(headerPattern, stepHeaders).map { (_, pattern, value) ->
            context.matchResolvable(value, pattern)
        }
        return Results(missingHeaders + headerMatches).toResultIfAnyWithCauses().breadCrumb("HEADER")
    }

    /**
     * For Send, disallowedTypes is {HEADER}, so every parameter outside a header fails. A
     * parameter at location L gives "Parameter type l is invalid for ASYNC send steps", tagged L.
     * For any other action the set is empty, so every parameter fails.
     */
    private fun checkParameterTypes(): Result {
        val disallowedTypes = if (action == StepObjectAction.Send) setOf(ParameterLocation.HEADER) else emptySet()
        return step.parameters.filterNot { it.type in disallowedTypes }.map { parameter ->
            Result.Failure("Parameter type ${parameter.type.name.lowercase()} is invalid for ASYNC ${action.name.lowercase()} steps").breadCrumb(parameter.type.name)
        }.let { Result.fromResults(it) }
    }

    private fun breadcrumbOnSuccess(action: ArazzoSuccessAction, result: Result): Result = result.breadCrumb("ON-SUCCESS.${action.name}")

    private fun breadcrumbOnFailure(action: FailureAction, result: Result): Result = result.breadCrumb("ON-FAILURE.${action.name}")

    /**
     * The pair is ignored, so every output-presence result gets the same ON-SUCCESS tag.
     */
    private fun breadcrumbOnSuccessPair(pair: Pair<ArazzoExpression, String>, result: Result): Result = result.breadCrumb("ON-SUCCESS")

    private fun matchOnSuccessCriteria(context: ValidationContext, action: ArazzoSuccessAction): Result = matchExpressions(action.criteria, context)

    private fun matchOnFailureCriteria(context: ValidationContext, action: FailureAction): Result = matchExpressions(action.criteria, context)

    /**
     * Passes when any onSuccess action's criteria or the step's successCriteria contain a null
     * check for the raw expression or the "$"-prefixed matched value. Otherwise it fails,
     * explaining that the field is optional in the AsyncAPI specification.
     */
    private fun matchOutputPresence(pair: Pair<ArazzoExpression, String>): Result {
        val (expressionObj, matchedPath) = pair
        val inOnSuccess = step.onSuccess.any {
            NullCheckUtils.containsNullCheck(it.criteria, expressionObj.expression, matchedPath)
        }
        val inSuccessCriteria = NullCheckUtils.containsNullCheck(step.successCriteria, expressionObj.expression, matchedPath)
        if (inOnSuccess || inSuccessCriteria) {
            return Result.Success()
        }
        return Result.Failure(
            """
                |Expected a presence check for '${expressionObj}' in onSuccess actions or successCriteria
                |'${expressionObj}' is marked optional in the AsyncAPI Specification, hence can be missing from the payload
                """.trimMargin()
        )
    }

    /**
     * Maps parameter name to value for one location only. If two parameters share a name,
     * associate keeps the last one.
     */
    private fun AsyncStep.parametersByLocation(location: ParameterLocation): Map<String, ArazzoResolvableValue> =
        parameters.filter { it.type == location }.associate { it.name to it.value }

    // Wraps the resolved header and payload patterns under "message" so expressions can be resolved against them
    private fun OperationDTO.buildMessagePattern(resolver: Resolver): JSONObjectPattern = JSONObjectPattern(
        mapOf(
            "message" to JSONObjectPattern(
                mapOf(
                    "header" to resolvedHop(headersPattern, resolver),
                    "payload" to resolvedHop(payloadPattern, resolver)
                )
            )
        )
    )
}
