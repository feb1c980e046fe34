/*
 * Validates one gRPC workflow step against the RPC method it targets, covering parameters, request
 * payload, success criteria, onSuccess and onFailure actions, and outputs. The RPC method and its
 * response pattern are looked up lazily from the step's API data, and every check reads them
 * through the same RPC resolver. Criteria from successCriteria, onSuccess and onFailure all go
 * through evaluateCriteria, which tests them against the protobuf response pattern. resolveNext
 * then stores each output's resolved pattern in the context under the step's output path, so later
 * steps can refer to it.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.candidate.ConditionCandidates
import io.ralraro.arazzo.internal.conversion.mapResults
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.engine.expression.ValuePatternExtractor
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaCombiner
import io.ralraro.arazzo.internal.step.FailureAction
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.grpcResponsePattern
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.arazzo.internal.step.toExpressionName
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.toFailure
import io.ralraro.grpc.scenario.GrpcScenario
import java.util.Locale

class GrpcStepValidator(
    override val step: GrpcStep,
    private val parserContext: ConditionResolver = ConditionResolver(),
) : StepValidator {

    /**
     * Looked up on first access rather than at construction; reading responsePattern also triggers
     * this lookup.
     */
    private val grpcMethod: GrpcScenario by lazy {
        step.apiData.findRpcMethod(step)
    }
    private val responsePattern by lazy { grpcMethod.rpc.grpcResponsePattern(grpcMethod.rpc.resolver) }

    companion object {
        /**
         * True only for a JSONObjectPattern with no declared keys that also forbids additional
         * properties; checkPayload treats such a request pattern as meaning the RPC takes no body.
         */
        fun Pattern.isEmptyObjectPattern(): Boolean {
            if (this !is JSONObjectPattern) return false
            if (this.pattern.isNotEmpty()) return false
            return additionalProperties == AdditionalProperties.NoAdditionalProperties
        }

        /**
         * Kept in the companion, so one resolver and one extractor serve every validator instance.
         */
        private val pathResolver = PatternPathResolver()
        private val expressionResolver = ValuePatternExtractor()
    }

    override fun checkStepOutputs(context: ValidationContext): Result {
        // A step with no parameters passes at once.
        if (step.parameters.isEmpty()) {
            return Result.Success()
        }
        // Every parameter maps to a Failure, metadata as unsupported and any other location as
        // invalid, so any non-empty parameter list fails. Example: a QUERY parameter gives
        // "Invalid parameter type 'query' for gRPC step".
        val invalidParameters = step.parameters.map { parameter ->
            when (parameter.type) {
                ParameterLocation.METADATA -> Result.Failure("gRPC metadata parameters are not yet supported").breadCrumb(parameter.name)
                else -> Result.Failure("Invalid parameter type '${parameter.type.name.lowercase(Locale.ROOT)}' for gRPC step").breadCrumb(parameter.name)
            }
        }
        return Result.fromResults(invalidParameters).breadCrumb("PARAMETER")
    }

    override fun checkCriteria(context: ValidationContext): Result {
        return Result.Success()
    }

    override fun checkPayload(context: ValidationContext): Result {
        val requestBody = step.requestBody

        // Streaming bodies are rejected before the method's request pattern is read.
        if (requestBody is RpcRequestBody.Stream<*>) {
            return Result.Failure("Streaming gRPC methods are not yet supported").breadCrumb("REQUEST_BODY")
        }

        // This one flag decides both branches below: an empty closed object means no body may be
        // sent, and any other pattern needs one.
        val expectsNoBody = grpcMethod.rpc.requestPattern.isEmptyObjectPattern()
        if (requestBody == null) {
            return if (expectsNoBody) Result.Success() else Result.Failure("Expected request body payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        }

        if (expectsNoBody) return Result.Failure("Expected no request body").breadCrumb("REQUEST_BODY.PAYLOAD")

        // A present body whose payload is null fails with the same message as a missing body.
        val payloadValue = ((requestBody as RpcRequestBody.Single<*>).body as RequestBodyObject).payload ?: return Result.Failure("Expected request body payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        return context.matchValue(payloadValue, grpcMethod.rpc.requestPattern).breadCrumb("REQUEST_BODY.PAYLOAD")
    }

    override fun checkParameters(context: ValidationContext): Result {
        // Any exception thrown while evaluating success criteria is turned into a Failure by
        // recover, so the caller receives a Result instead of the exception.
        return runCatching {
            evaluateCriteria(step.successCriteria, context)
        }.recover { toFailure(it) }.getOrThrow().breadCrumb("SUCCESS-CRITERIA")
    }

    /**
     * Each action's result is tagged with its name; for example, an action named retry gets the
     * breadcrumb ON-SUCCESS.retry.
     */
    override fun checkSuccess(context: ValidationContext): Result {
        return Result.fromResults(step.onSuccess.mapResults(::tagOnSuccess) { onSuccess ->
            evaluateOnSuccess(context, onSuccess)
        })
    }

    override fun checkFailure(context: ValidationContext): Result {
        return Result.fromResults(step.onFailure.mapResults(::tagOnFailure) { onFailure ->
            evaluateOnFailure(context, onFailure)
        })
    }

    override fun checkNext(context: ValidationContext): Result {
        val responseValue = context.valuesOrDefault(step.stepId, step.outputs.keys)
        // An output is kept only if its expression resolves against the response pattern and its
        // key is among the step's known values. The pair holds the expression and a variable name
        // made of "$" plus the resolved value; for example, resolved "name" becomes "$name".
        val outputs = step.outputs.toArazzoExpressions().mapNotNull { (key, output) ->
            val resolved = expressionResolver.resolveValue(responsePattern, grpcMethod.rpc.resolver, output.expression) ?: return@mapNotNull null
            if (!responseValue.contains(key)) return@mapNotNull null
            output to "$$resolved"
        }

        // Each kept output must be guarded by a presence check, as checkOutputPresence requires.
        return Result.fromResults(outputs.mapResults(::tagOutputSuccess) { output ->
            checkOutputPresence(output)
        })
    }

    override fun resolveNext(context: ValidationContext): ValidationContext {
        // Outputs are added one at a time to the growing context. An output that fails to resolve
        // throws a ContractException tagged OUTPUTS.<key>, which ends the fold with no context
        // returned.
        return step.outputs.toArazzoExpressions().entries.fold(context) { resolvedContext, (key, output) ->
            runCatching {
                val outputPattern = pathResolver.resolvePath(responsePattern, grpcMethod.rpc.resolver, output.strip())
                // Example: step getUser with output id is stored under steps.getUser.outputs.id.
                resolvedContext.withPattern("steps.${step.stepId}.outputs.$key", outputPattern)
            }.getOrElse { throwable ->
                throw ContractException(
                    """
                    |Could not resolve output '$key' for step '${step.stepId}'.
                    |
                    |Expression: ${output.expression}
                    |Source: protobuf response
                    |
                    |Subsequent steps cannot use this output.
                    """.trimMargin(),
                    "OUTPUTS.${key}",
                    throwable,
                )
            }
        }
    }

    private fun evaluateCriteria(criteria: List<Criteria>, context: ValidationContext): Result {
        // All criteria are folded into one criterion and evaluated once against candidates drawn
        // from the response pattern.
        val combinedCriterion = CriteriaCombiner.combineAll(criteria)
        val patternContext = ValidationContext(grpcMethod.rpc.resolver, responsePattern)
        // The caller's context is merged with one built from the RPC resolver and response
        // pattern, so named matches can see both.
        val mergedContext = context.merge(patternContext)
        val evaluationResult = combinedCriterion.evaluate(
            input = ConditionCandidates(responsePattern, grpcMethod.rpc.resolver),
            resolver = parserContext
        )
        // Each (expression, condition) pair is matched by the expression's name, and the results
        // are combined so that failures keep their causes.
        val results = evaluationResult.map { (expression, condition) ->
            mergedContext.matchNamed(expression.toExpressionName(), condition)
        }
        return Results(results).toResultIfAnyWithCauses()
    }

    private fun tagOnSuccess(onSuccess: ArazzoSuccessAction, result: Result): Result {
        return result.breadCrumb("ON-SUCCESS.${onSuccess.name}")
    }

    private fun evaluateOnSuccess(context: ValidationContext, onSuccess: ArazzoSuccessAction): Result {
        return evaluateCriteria(onSuccess.criteria, context)
    }

    private fun tagOnFailure(onFailure: FailureAction, result: Result): Result {
        return result.breadCrumb("ON-FAILURE.${onFailure.name}")
    }

    private fun evaluateOnFailure(context: ValidationContext, onFailure: FailureAction): Result {
        return evaluateCriteria(onFailure.criteria, context)
    }

    /**
     * All output checks share the ON-SUCCESS breadcrumb; the output argument is not used.
     */
    private fun tagOutputSuccess(output: Pair<ArazzoExpression, String>, result: Result): Result {
        return result.breadCrumb("ON-SUCCESS")
    }

    private fun checkOutputPresence(output: Pair<ArazzoExpression, String>): Result {
        val (expression, variableName) = output

        // A presence check may sit in any onSuccess action's criteria or in successCriteria, and
        // either one is enough.
        val hasNullCheckInOnSuccess = step.onSuccess.any { action ->
            NullCheckUtils.containsNullCheck(action.criteria, expression.expression, variableName)
        }
        val hasNullCheckInSuccessCriteria = NullCheckUtils.containsNullCheck(
            step.successCriteria,
            expression.expression,
            variableName
        )

        if (!hasNullCheckInOnSuccess && !hasNullCheckInSuccessCriteria) return Result.Failure(
            """
                |Expected a presence check for '${expression}' in onSuccess actions or successCriteria
                |'${expression}' is marked optional in the protobuf response, hence can be missing from the response
                """.trimMargin()
        )
        return Result.Success()
    }
}
