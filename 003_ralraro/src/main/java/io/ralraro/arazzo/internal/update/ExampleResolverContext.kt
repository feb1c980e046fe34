/*
 * Rebuilds a Value tree, leaving everything unchanged except string scalars, which are resolved
 * through a resolver function. A string that is wholly an expression is replaced by whatever the
 * resolver returns for the unwrapped expression, so it may become any Value type. A string
 * containing {$name} placeholders keeps its text, with each placeholder replaced by the resolved
 * value rendered as text. Objects and arrays are rebuilt with their children visited recursively,
 * and any other kind of value is returned as is.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.async.isFullExpression
import io.ralraro.arazzo.internal.async.unwrapExpression
import io.ralraro.core.log.getLogger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

internal class ExampleResolverContext(
    override val handler: ValueHandler<Value, (String) -> Value> = TypeDispatcher(),
    resolver: (String) -> Value = { NullValue }
) : ValueVisitor<Value, (String) -> Value> {
    override val context = ValueVisitorContext(resolver)

    // A fresh context is built for each call, so this resolver is used instead of the one fixed in
    // context at construction.
    fun resolveValue(value: Value, resolver: (String) -> Value): Value = visit(value, ValueVisitorContext(resolver))

    override fun visitScalar(value: ScalarValue, ctx: ValueVisitorContext<(String) -> Value>): Value {
        if (value !is StringValue) return value

        return when {
            // The whole-expression check comes before the placeholder check, so a full expression
            // yields the resolved Value itself rather than a string.
            value.isExpression() -> ctx.path(value.expressionOf())
            value.string.contains("{$") -> value.replacePlaceholders(ctx.path)
            else -> value
        }
    }

    // Keys and their order are kept, and only the values are visited.
    override fun visitObject(
        value: JSONObjectValue,
        ctx: ValueVisitorContext<(String) -> Value>
    ): JSONObjectValue = JSONObjectValue(
        value.jsonObject.mapValues { (_, it) -> visit(it, ctx) }
    )

    override fun visitArray(
        value: JSONArrayValue,
        ctx: ValueVisitorContext<(String) -> Value>
    ): JSONArrayValue = JSONArrayValue(
        value.list.map { visit(it, ctx) }
    )

    override fun visitGeneric(
        value: Value,
        ctx: ValueVisitorContext<(String) -> Value>
    ): Value {
        getLogger().debug("Skipping generic value of class ${value::class.simpleName}, can't process")
        return value
    }

    private fun Value.isExpression(): Boolean {
        if (this !is StringValue) return false
        return string.isFullExpression()
    }

    private fun Value.expressionOf(): String {
        if (this !is StringValue) throw IllegalArgumentException("Expected StringValue, got ${this::class.simpleName}")
        return string.unwrapExpression()
    }

    // Group 1 of each match is the text between "{$" and "}". A scalar result is written with
    // toStringLiteral and any other result with toString.
    private fun StringValue.replacePlaceholders(resolver: (String) -> Value): StringValue =
        StringValue(PLACEHOLDER_PATTERN.replace(string) { result ->
            resolver(result.groupValues[1]).let { resolved ->
                if (resolved is ScalarValue) resolved.toStringLiteral() else resolved.toString()
            }
        })

    override fun visit(value: Value, ctx: ValueVisitorContext<(String) -> Value>): Value = super.visit(value, ctx)

    companion object {
        // It needs at least one non-'}' character after "{$", so "{$}" is left untouched.
        private val PLACEHOLDER_PATTERN = Regex("\\{\\$([^}]+)}")
    }
}
