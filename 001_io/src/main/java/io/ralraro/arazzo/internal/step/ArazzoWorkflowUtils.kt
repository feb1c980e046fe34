/*
 * Shared helpers for step execution: they convert between strings, maps and Value trees, recognise
 * runtime expressions, and evaluate criteria with step breadcrumbs attached. ArazzoWorkflowUtils
 * exposes a few of them as plain functions.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.core.Result
import io.ralraro.core.log.Verbose
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * The single log strategy that logStrategy returns to every caller.
 */
internal val verbose = Verbose(SilentPrinter())

internal fun String.toValue(): Value = StringValue(this)

internal fun Map<String, String>.toJsonObjectValue(): Value {
    return JSONObjectValue(mapValues { (_, callbackValue) -> callbackValue.toValue() })
}

internal fun Map<String, Value>.toPlainMap(): Map<String, Any> {
    return mapValues { (_, value) -> value.toPlainValue() }
}

internal fun Map<String, OutputValue>.toArazzoExpressions(): Map<String, ArazzoExpression> {
    return mapValues { (_, value) -> value.asArazzoExpression() }
}

/**
 * Recurses through objects and arrays. A scalar yields its native value, or its string literal
 * when that is null; any other Value kind also becomes its string literal.
 */
internal fun Value.toPlainValue(): Any {
    return when (this) {
        is JSONObjectValue -> jsonObject.toPlainMap()
        is JSONArrayValue -> list.map { it.toPlainValue() }
        is ScalarValue -> nativeValue ?: toStringLiteral()
        else -> toStringLiteral()
    }
}

internal fun String.unquoteString(): String = removeSurrounding("\"", "\"")

internal fun String.unwrapBraces(): String = removeSurrounding("{", "}")

/**
 * Braces are optional, so both "{$steps.a}" and "$steps.a" count as runtime expressions.
 */
internal fun String.isRuntimeExpression(): Boolean = unwrapBraces().startsWith("$")

/**
 * For example, "{$inputs.id}" becomes "inputs.id".
 */
internal fun String.toExpressionName(): String = unwrapBraces().removePrefix("$")

/**
 * Every criterion is evaluated even after an earlier one fails. Each result is tagged with the
 * step, failures are logged, and mapper then receives the criterion and its tagged result.
 */
internal fun <T> List<Criteria>.mapStepResults(
    step: ArazzoStep,
    outputs: Map<String, Any>,
    mapper: (Criteria, Result) -> T,
): List<T> =
    map { criterion ->
        criterion
            .evaluate(outputs)
            .withStepBreadcrumb(step)
            .also { result ->
                if (result is Result.Failure) {
                    consoleDebug(result.reportString())
                }
            }
            .let { result -> mapper(criterion, result) }
    }

/**
 * Adds the workflow id first and the literal WORKFLOW crumb second; the step version below follows
 * the same order.
 */
internal fun Result.withWorkflowBreadcrumb(workflow: ArazzoWorkflow): Result =
    breadCrumb(workflow.workflowId).breadCrumb("WORKFLOW")

internal fun Result.withStepBreadcrumb(step: ArazzoStep): Result =
    breadCrumb(step.stepId).breadCrumb("STEP")

/**
 * The functions above as callers reach them, by name of this file.
 */
internal object ArazzoWorkflowUtils {
    fun logStrategy(): io.ralraro.core.log.LogStrategy = verbose

    fun isRuntimeExpression(value: String): Boolean = value.isRuntimeExpression()

    fun toExpressionName(value: String): String = value.toExpressionName()

    fun unquoteString(value: String): String = value.unquoteString()

    fun toArazzoExpressions(outputs: Map<String, OutputValue>): Map<String, ArazzoExpression> = outputs.toArazzoExpressions()

    fun withWorkflowBreadcrumb(result: Result, workflow: ArazzoWorkflow): Result = result.withWorkflowBreadcrumb(workflow)
}
