/*
 * Validates one asynchronous Arazzo step against the message operation it resolves to, with one
 * check per StepValidator method, each returning a breadcrumbed Result. The operation is resolved
 * once when the validator is built. Its header and payload patterns are wrapped into a single
 * message pattern, so criteria, onSuccess/onFailure actions and outputs are looked up by paths
 * under message.header and message.payload. Send and Receive steps differ: Receive steps may have
 * no parameters and no payload. storeOutputs alone returns a ValidationContext, extended with the
 * step's output patterns.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaCombiner
import io.ralraro.arazzo.internal.async.FailureAction
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.async.toFieldName
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.correlation.StepRequestBuilder
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.path.invokeAllToResults
import io.ralraro.arazzo.internal.pathpattern.PathPatternResolver
import io.ralraro.arazzo.internal.pathpattern.PathValueResolver
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Result.Companion.fromResults
import io.ralraro.core.Result.Failure
import io.ralraro.core.Result.Success
import io.ralraro.core.Results
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.utilities.mapZip

class ArazzoStepValidator(private val step: AsyncStep) : StepValidator {
    /**
     * Resolved eagerly, so any exception from resolving the step's operation is raised at
     * construction rather than inside a check.
     */
    private val operation = step.apiData2.resolve(step)
    private val action2 = step.action

    companion object {
        private val patternResolver = PathPatternResolver()
        private val expressionResolver = PathValueResolver()
    }

    override val stepDefinition: AsyncStep get() = step

    /**
     * Receive steps get only the parameter-type check; other steps also have their header
     * parameters matched, and both results are combined under PARAMETER.
     */
    override fun validateParameters(context: ValidationContext): Result {
        val parameterTypeResult = validateParameterTypes()
        if (action2 == StepObjectAction.Receive) return parameterTypeResult.breadCrumb("PARAMETER")

        val headerResult = validateHeaders(context)
        return Result.fromResults(listOf(parameterTypeResult, headerResult)).breadCrumb("PARAMETER")
    }

    /**
     * Passes without inspecting the step or the context.
     */
    override fun validateSkipped(context: ValidationContext): Result {
        return Success()
    }

    override fun validateRequestBody(context: ValidationContext): Result {
        val expectedPayload = operation.payloadPattern
        val requestPayload = step.requestBody?.payload
        // A Receive step must define no request payload at all; any payload fails, even one
        // matching the operation.
        if (action2 == StepObjectAction.Receive) return if(requestPayload == null) Success() else Failure("Expected no message payload").breadCrumb("REQUEST_BODY.PAYLOAD")

        // A missing payload on a non-Receive step passes only when the operation expects none
        // (NullPattern); a present payload is matched against the operation's payload pattern.
        if(requestPayload == null) return if(expectedPayload == NullPattern) Success() else Failure("Expected message payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        return context.matchValue(requestPayload, expectedPayload).breadCrumb("REQUEST_BODY.PAYLOAD")
    }

    override fun validateSuccessCriteria(context: ValidationContext): Result {
        return evaluateCriteria(step.successCriteria, context).breadCrumb("SUCCESS-CRITERIA")
    }

    override fun validateOnSuccess(context: ValidationContext): Result {
        val results = step.onSuccess.invokeAllToResults { evaluateOnSuccess(context, this) }
        return Result.fromResults(results)
    }

    override fun validateOnFailure(context: ValidationContext): Result {
        val results = step.onFailure.invokeAllToResults { evaluateOnFailure(context, this) }
        return Result.fromResults(results)
    }

    override fun validateOutputs(context: ValidationContext): Result {
        val messagePattern = buildMessagePattern(operation, step.resolver3)
        // Only outputs whose trimmed expression resolves to non-null against the message pattern
        // are kept, and each kept output must be null-checked somewhere (see checkOutputMention).
        val definedOutputs = step.outputs.entries.filter {
            expressionResolver.resolvePath(messagePattern, step.resolver3, it.value.strip()) != null
        }
        val results = definedOutputs.invokeAllToResults { checkOutputMention(this) }
        return Result.fromResults(results)
    }

    override fun storeOutputs(context: ValidationContext): ValidationContext {
        val messagePattern = buildMessagePattern(operation, step.resolver3)
        // Folds the outputs into the context one at a time; for stepId s1 and output id, the
        // stored key is steps.s1.outputs.id.
        return step.outputs.entries.fold(context) { acc, (name, expression) ->
            runCatching {
                val pattern = patternResolver.resolve(messagePattern, step.resolver3, expression.strip())
                acc.withField("steps.${step.stepId}.outputs.$name", pattern)
            }.getOrElse {
                throw IllegalStateException("Could not store outputs from step ${step.stepId}, output: $expression in validation context, please check errors")
            }
        }
    }

    private fun validateHeaders(context: ValidationContext): Result {
        // Precondition: the operation's headers pattern must be a non-null JSONObjectPattern,
        // otherwise this line throws.
        val expectedHeaders = (operation.headersPattern!! as JSONObjectPattern).pattern
        val actualHeaders = parametersByLocation(ParameterType.HEADER)
        val missingKeyErrors = step.resolver3.findKeyErrorList(expectedHeaders, actualHeaders).map { error ->
            error.missingKeyToResult("header", ArazzoMismatchMessages)
        }
        // Values that mapZip pairs by key with an expected header are matched against that
        // pattern; missing keys are reported separately above.
        val contentErrors = expectedHeaders.mapZip(actualHeaders).map { (_, pattern, value) ->
            context.matchExpressionOrValue(value, pattern)
        }
        return Results(missingKeyErrors + contentErrors).toResultIfAnyWithCauses().breadCrumb("HEADER")
    }

    private fun validateParameterTypes(): Result {
        // Send steps accept only header parameters and every other action accepts none. For
        // example, a query parameter on a Send step fails as "Parameter type query is invalid for
        // ASYNC send steps" under breadcrumb QUERY.
        val supportedTypes = if(action2 == StepObjectAction.Send) setOf(ParameterType.HEADER) else emptySet()
        val invalidParameters = step.parameters.filterNot { parameter ->
            parameter.type in supportedTypes
        }
        return invalidParameters.map { parameter ->
            val typeName = parameter.type.name.lowercase()
            val actionName = action2.name.lowercase()
            Failure("Parameter type $typeName is invalid for ASYNC $actionName steps").breadCrumb(parameter.type.name)
        }.let(::fromResults)
    }

    /**
     * If two parameters share a name, associate keeps the last one.
     */
    private fun parametersByLocation(location: ParameterType): Map<String, ExpressionOrValue> {
        return step.parameters
            .filter { it.type == location }
            .associate { it.name to it.value }
    }

    private fun evaluateCriteria(criteriaList: List<Criteria>, context: ValidationContext): Result {
        // Criteria are joined with AND; evaluating the condition yields field keys with expected
        // values, and each key goes through toFieldName and is matched in the merged context.
        val condition = CriteriaCombiner.combineWithAnd(criteriaList)
        // Merging adds the message pattern, so criteria can refer to message fields as well as
        // fields already in the incoming context.
        val mergedContext = context.merge(
            ValidationContext(step.resolver3, buildMessagePattern(operation, step.resolver3))
        )
        return condition.evaluate(emptyMap(), resolver = ConditionResolver()).map { (key, value) ->
            mergedContext.matchField(key.toFieldName(), value)
        }.let(::Results).toResultIfAnyWithCauses()
    }

    private fun evaluateOnSuccess(context: ValidationContext, successAction: SuccessAction): Result {
        return evaluateCriteria(successAction.criteria, context).breadCrumb("ON-SUCCESS.${successAction.name}")
    }

    private fun evaluateOnFailure(context: ValidationContext, failureAction: FailureAction): Result {
        return evaluateCriteria(failureAction.criteria, context).breadCrumb("ON-FAILURE.${failureAction.name}")
    }

    // An output that may be absent must be null-checked in onSuccess or the success criteria
    private fun checkOutputMention(output: Map.Entry<String, ArazzoExpression>): Result {
        // Searches for the exact text "<expression> == null" in the criteria of any onSuccess
        // action or in the success criteria; one mention is enough to pass.
        val onSuccess = step.onSuccess
        val successCriteria = step.successCriteria
        val notNullMention = "${output.value.expression} == null"
        val inOnSuccess = onSuccess.any {
            StepRequestBuilder.mentions(it.criteria, notNullMention)
        }
        val inSuccessCriteria = StepRequestBuilder.mentions(successCriteria, notNullMention)
        if(inOnSuccess || inSuccessCriteria) return Success()

        val errorMessage = "Expected to contain a check for ${output.value.expression} in onSuccess or SuccessCriteria as it can be missing"
        return Failure(errorMessage, breadCrumb = "ON-SUCCESS")
    }

    /**
     * Each pattern is resolved one hop through the resolver before being nested as message.header
     * and message.payload.
     */
    private fun buildMessagePattern(operation: OperationDTO, resolver: Resolver): JSONObjectPattern {
        val headerPattern = operation.headersPattern.resolvedHop(resolver)
        val payloadPattern = operation.payloadPattern.resolvedHop(resolver)
        return JSONObjectPattern(mapOf("message" to JSONObjectPattern(mapOf("header" to headerPattern, "payload" to payloadPattern))))
    }
}
