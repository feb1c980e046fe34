/*
 * Validates one Arazzo step against the operation that its source description resolves for it.
 * Criteria and output checks use a pattern shaped as message.header and message.payload, built
 * from the operation's header and payload patterns. checkCriteria merges that pattern into the
 * caller's ValidationContext before matching each evaluated criterion. storeOutputs folds each
 * output's resolved pattern into the context under steps.<stepId>.outputs.<name>. Results carry
 * breadcrumbs such as PARAMETER, REQUEST_BODY.PAYLOAD, SUCCESS-CRITERIA and ON-SUCCESS.<name>, so
 * a failure names the part of the step it came from.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.async.ArazzoStep2
import io.ralraro.arazzo.internal.async.CriteriaBuilder
import io.ralraro.arazzo.internal.async.FailureAction
import io.ralraro.arazzo.internal.async.KeyNames
import io.ralraro.arazzo.internal.async.ParameterLocation
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.async.SuccessCriterion
import io.ralraro.arazzo.internal.utils.ListMapper
import io.ralraro.arazzo.internal.branch.ExpressionMatcher
import io.ralraro.arazzo.internal.operator.EvaluationOptions
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.pattern.visitor.OutputMatcher
import io.ralraro.arazzo.internal.pattern.visitor.PathPatternVisitor
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.utilities.mapZip

class StepValidator(override val context: ArazzoStep2) : StepValidation {
    /**
     * The operation is looked up once, at construction, so every check on this instance uses the
     * same operation.
     */
    private val operation: OperationDTO = context.sourceDescription().operationFor(context)
    private val action: StepObjectAction = context.action()

    companion object {
        // These evaluators sit in the companion object, so every StepValidator instance shares
        // them.
        private val payloadEvaluator = PathPatternVisitor()
        private val outputMatcher = OutputMatcher()

        // Each success action is checked through its own criteria, and its name is added to the
        // breadcrumb so that actions can be told apart.
        private fun checkOnSuccess(
            validator: StepValidator,
            validationContext: ValidationContext,
            successAction: SuccessAction,
        ): Result =
            validator.checkCriteria(successAction.criteria, validationContext)
                .breadCrumb("ON-SUCCESS.${successAction.name}")

        private fun checkOnFailure(
            validator: StepValidator,
            validationContext: ValidationContext,
            failureAction: FailureAction,
        ): Result =
            validator.checkCriteria(failureAction.criteria, validationContext)
                .breadCrumb("ON-FAILURE.${failureAction.name}")

        /** An output that can be missing needs a "== null" check in onSuccess or in the success criteria. */
        private fun checkOutputRequired(validator: StepValidator, entry: Map.Entry<String, ArazzoExpression>): Result {
            // The condition text is built from the output expression. For example, an output
            // $message.payload.id is covered by the condition "$message.payload.id == null", found
            // either in any onSuccess action or in the step's success criteria.
            val hasNonNullCheckInOnSuccess = validator.context.onSuccess.any {
                ExpressionMatcher.hasCondition(it.criteria, "${entry.value.expression} == null")
            }
            val hasNonNullCheckInCriteria = ExpressionMatcher.hasCondition(
                validator.context.successCriteria,
                "${entry.value.expression} == null",
            )
            // Failure comes only when neither place has the check; one of the two is enough.
            if (!hasNonNullCheckInOnSuccess && !hasNonNullCheckInCriteria) {
                return Result.Failure(
                    "Expected to contain a check for ${entry.value.expression} in onSuccess or SuccessCriteria as it can be missing",
                    breadCrumb = "ON-SUCCESS",
                )
            }
            return Result.Success()
        }
    }

    override fun validateParameters(validationContext: ValidationContext): Result {
        // Receive steps pass parameter validation at once.
        if (action == StepObjectAction.Receive) { return Result.Success() }

        // Only header parameters are validated here; parameters at other locations are not
        // checked.
        val headerResult = validateHeaders(validationContext)
        return Result.fromResults(listOf(headerResult)).breadCrumb("PARAMETER")
    }

    /**
     * Status codes are not checked, so this always succeeds.
     */
    override fun validateStatusCode(validationContext: ValidationContext): Result = Result.Success()

    override fun validateRequestBody(validationContext: ValidationContext): Result {
        val gherklinPattern = operation.payloadPattern
        val inputBodyPayload = context.requestBody?.payload

        // A Receive step must not declare a payload of its own; any payload is a failure.
        if (action == StepObjectAction.Receive) {
            if (inputBodyPayload == null) { return Result.Success() }
            return Result.Failure("Expected no message payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        }

        // A step with no payload passes only when the operation expects none, that is, when its
        // payload pattern is NullPattern.
        if (inputBodyPayload == null) {
            if (gherklinPattern == NullPattern) { return Result.Success() }
            return Result.Failure("Expected message payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        }

        return validationContext.validateValue(inputBodyPayload, gherklinPattern).breadCrumb("REQUEST_BODY.PAYLOAD")
    }

    override fun validateSuccessCriteria(validationContext: ValidationContext): Result {
        val checks = checkCriteria(context.successCriteria, validationContext)
        return checks.breadCrumb("SUCCESS-CRITERIA")
    }

    override fun validateOnSuccess(validationContext: ValidationContext): Result {
        // Each onSuccess action gives one Result, and all of them are combined.
        val checks = ListMapper.map(context.onSuccess) {
            checkOnSuccess(
                this,
                validationContext,
                it,
            )
        }
        return Result.fromResults(checks)
    }

    override fun validateOnFailure(validationContext: ValidationContext): Result {
        val checks = ListMapper.map(context.onFailure) {
            checkOnFailure(
                this,
                validationContext,
                it,
            )
        }
        return Result.fromResults(checks)
    }

    override fun validateOutputs(validationContext: ValidationContext): Result {
        // Only outputs for which outputMatcher returns a non-null match go on to the null-check
        // rule; the rest are skipped.
        val responsePattern = buildMessagePattern(operation, context.resolver())
        val evaluatedOutputs = context.outputs.entries.filter { (_, expression) ->
            outputMatcher.match(responsePattern, context.resolver(), expression.strip()) != null
        }

        return Result.fromResults(ListMapper.map(evaluatedOutputs) { checkOutputRequired(this, it) })
    }

    override fun storeOutputs(validationContext: ValidationContext): ValidationContext {
        val responsePattern = buildMessagePattern(operation, context.resolver())

        // Each stored output yields the context for the next one. For example, step "login" with
        // output "token" stores its pattern at steps.login.outputs.token. A failure on any output
        // stops the fold with an IllegalStateException.
        return context.outputs.entries.fold(validationContext) { currentContext, (outputName, outputExpression) ->
            try {
                val evaluatedOutput =
                    payloadEvaluator.visitPath(responsePattern, context.resolver(), outputExpression.strip())
                currentContext.store("steps.${context.stepId}.outputs.$outputName", evaluatedOutput)
            } catch (e: Throwable) {
                throw IllegalStateException(
                    "Could not store outputs from step ${context.stepId}, output: $outputExpression in validation context, please check errors",
                )
            }
        }
    }

    private fun validateHeaders(validationContext: ValidationContext): Result {
        // Headers are read from a JSONObjectPattern. An operation without one declares no
        // headers.
        val headersPattern = operation.headersPattern as? JSONObjectPattern
        // With no JSONObjectPattern, the declared header map is empty.
        val patternAttributes = headersPattern?.pattern ?: emptyMap()
        val providedHeaders = collectParameters(ParameterLocation.HEADER)

        // Headers declared by the pattern but missing from the step's parameters are reported as
        // "header" key errors.
        val missingKeyErrors = context.resolver().findKeyErrorList(patternAttributes, providedHeaders)
            .map { keyError -> keyError.missingKeyToResult("header", StepMismatchMessages) }

        // Declared and provided headers are paired by key, and each provided value, whether
        // expression or literal, is validated against its declared pattern.
        val resultList = mapZip(patternAttributes, providedHeaders).map { (_, typePattern, value) ->
            validationContext.validateExpressionOrValue(value, typePattern)
        }

        return Results(missingKeyErrors + resultList).toResultIfAnyWithCauses().breadCrumb(
            "HEADER",
        )
    }

    private fun collectParameters(location: ParameterLocation): Map<String, ExpressionOrValue> =
        context.parameters
            .filter { it.location == location }
            .associate { it.name to it.value }

    private fun checkCriteria(criteria: List<SuccessCriterion>, validationContext: ValidationContext): Result {
        val criteriaEnable = CriteriaBuilder.build(criteria)

        // A fresh context is built for each call from this step's resolver and message pattern. It
        // is then merged into the caller's context, so criteria are matched against this step's
        // message shape.
        val stepContext = ValidationContext(
            context.resolver(),
            buildMessagePattern(operation, context.resolver()),
        )
        val updatedContext = validationContext.merge(stepContext)

        // Criteria are evaluated with no variables and default options. Each entry pairs an
        // expression with the boolean it must yield, and matchExpression checks that pair against
        // the merged context.
        val evaluated: Map<String, Boolean> = criteriaEnable.evaluate(emptyMap(), EvaluationOptions())
        val results: List<Result> = evaluated.map { (expression, condition) ->
            updatedContext.matchExpression(KeyNames.toExpression(expression), condition)
        }
        return Results(results).toResultIfAnyWithCauses()
    }

    /**
     * The pattern is rebuilt on each call. resolvedHop resolves the header and payload patterns
     * through the step's resolver, so output and criteria paths start at message.header or
     * message.payload.
     */
    private fun buildMessagePattern(operation: OperationDTO, resolver: Resolver): JSONObjectPattern =
        JSONObjectPattern(
            mapOf(
                "message" to JSONObjectPattern(
                    mapOf(
                        "header" to resolvedHop(operation.headersPattern, resolver),
                        "payload" to resolvedHop(operation.payloadPattern, resolver),
                    ),
                ),
            ),
        )
}
