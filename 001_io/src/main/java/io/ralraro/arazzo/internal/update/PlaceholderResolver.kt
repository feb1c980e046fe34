/*
 * Substitutes runtime-expression placeholders throughout a JSON value tree, taking each
 * expression's value from a resolver function carried in the cursor. Objects and arrays are
 * rebuilt with every child resolved recursively through the same cursor. Strings are handled in
 * mapScalar, and other values are returned unchanged. A string that is wholly one expression is
 * replaced by the resolved Value with its type kept, while expressions embedded in longer text are
 * spliced into the string as text.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class PlaceholderResolver(
    override val dispatcher: ValueDispatcher<Value, (String) -> Value> = ValueTypeDispatcher(),
    resolverFunction: (String) -> Value = { NullValue }
) : ValueResolver<Value, (String) -> Value> {
    // The default cursor wraps the constructor's resolver, which returns NullValue for every
    // expression unless another function is supplied; resolve(value) uses it.
    override val path: PathCursor<(String) -> Value> = PathCursor(resolverFunction)

    fun resolve(value: Value): Value = resolve(value, path)

    // Resolves against a one-off resolver without changing the instance's default cursor.
    fun resolve(value: Value, resolver: (String) -> Value): Value {
        return resolve(value, PathCursor(resolver))
    }

    override fun resolve(value: Value, cursor: PathCursor<(String) -> Value>): Value {
        return super.resolve(value, cursor)
    }

    // Order matters: the whole-string expression test runs before the embedded-pattern test, so
    // "{$x}" alone can yield a number or object, while "id-{$x}" always stays a string.
    override fun mapScalar(value: ScalarValue, cursor: PathCursor<(String) -> Value>): Value {
        return when {
            value !is StringValue -> value
            isPlaceholder(value) -> cursor.context(extractPlaceholder(value))
            value.string.contains("{\$") -> replacePlaceholders(value, cursor.context)
            else -> value
        }
    }

    // Keys are kept as they are; only values are resolved.
    override fun mapObject(value: JSONObjectValue, cursor: PathCursor<(String) -> Value>): JSONObjectValue {
        return value.jsonObject.mapValues { (_, field) -> resolve(field, cursor) }.let(::JSONObjectValue)
    }

    override fun mapArray(value: JSONArrayValue, cursor: PathCursor<(String) -> Value>): JSONArrayValue {
        return value.list.map { item -> resolve(item, cursor) }.let(::JSONArrayValue)
    }

    // Values that are not scalars, objects or arrays pass through untouched, with only a debug
    // log.
    override fun identity(value: Value, cursor: PathCursor<(String) -> Value>): Value {
        logger.debug("Skipping generic value of class ${value::class.simpleName}, can't process")
        return value
    }

    private fun isPlaceholder(value: Value): Boolean {
        if(value !is StringValue) return false
        return ArazzoWorkflowUtils.isRuntimeExpression(value.string)
    }

    // Only reached after isPlaceholder has matched, so the require holds on that path.
    private fun extractPlaceholder(value: Value): String {
        require(value is StringValue) { "Expected StringValue, got ${value::class.simpleName}" }
        return ArazzoWorkflowUtils.toExpressionName(value.string)
    }

    // Each "{$expr}" match hands the text after "{$" to the resolver, for example "inputs.id" for
    // "{$inputs.id}". Scalar results are rendered with toStringLiteral and anything else with
    // toString.
    private fun replacePlaceholders(value: StringValue, resolver: (String) -> Value): StringValue {
        return PLACEHOLDER_PATTERN.replace(value.string) { matchResult ->
            resolver(matchResult.groupValues[1]).let { if (it is ScalarValue) it.toStringLiteral() else it.toString() }
        }.let(::StringValue)
    }

    // The captured name stops at the first "}", so an expression cannot contain one, and "{$}" is
    // left as literal text.
    companion object {
        // Matches embedded {$expression} placeholders
        private val PLACEHOLDER_PATTERN = "\\{\\$([^}]+)}".toRegex()
    }
}
