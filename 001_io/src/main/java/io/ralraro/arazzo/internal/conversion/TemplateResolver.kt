/*
 * Turns expressions into Values or Patterns. A bare "$..." reference is passed to the
 * ValueResolver, "{$...}" placeholders inside text are replaced with their resolved values, and
 * any other text stays a literal string.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlin.text.Regex

class TemplateResolver(private val resolver: ValueResolver) {
    companion object {
        /**
         * Group 1 is the reference without its braces: "id-{$steps.a.id}" yields "$steps.a.id".
         * Nested braces are not matched.
         */
        private val PLACEHOLDER_REGEX = Regex("""\{(\$[^{}]+)}""")

        fun referencedNames(expr: String): Sequence<String> = when {
            expr.isBareReference() -> sequenceOf(expr)
            else -> PLACEHOLDER_REGEX.findAll(expr).map { it.groupValues[1] }
        }

        private fun String.isBareReference(): Boolean = startsWith("$") && !contains("{") && !contains("}")
    }

    fun toPattern(expr: String): Pattern = when {
        expr.isReference() -> resolver.resolvePattern(expr)
        expr.containsPlaceholder() -> ExactValuePattern(toValue(expr))
        else -> ExactValuePattern(StringValue(expr))
    }

    /**
     * A bare reference may resolve to any Value type, while a template always yields a string.
     */
    fun toValue(expr: String): Value = when {
        expr.isReference() -> resolver.resolveValue(expr)
        expr.containsPlaceholder() -> StringValue(expr.expandPlaceholders())
        else -> StringValue(expr)
    }

    private fun String.expandPlaceholders(): String = PLACEHOLDER_REGEX.replace(this) { match ->
        resolver.resolveValue(match.groupValues[1]).toUnformattedString()
    }

    private fun String.isReference(): Boolean = isBareReference()

    private fun String.containsPlaceholder(): Boolean = PLACEHOLDER_REGEX.containsMatchIn(this)
}
