/*
 * Builds ContractException values, each carrying the path, for two generation failures: a pattern
 * type that cannot be generated, and a search that gave up without finding a value that meets
 * every condition. Both messages share describePattern, which turns a pattern into a short phrase
 * and recurses into unions. Each condition is described against the same path.
 */
package io.ralraro.arazzo.internal.candidate

import io.ralraro.arazzo.internal.condition.Condition
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern

internal object GenerationErrors {
    /**
     * Returning Nothing lets callers use this as an expression, such as a when branch, with no
     * placeholder value.
     */
    fun throwUnsupportedPattern(path: String, pattern: Pattern, conditions: List<Condition>): Nothing {
        val message = buildUnsupportedMessage(path, pattern, conditions)
        throw ContractException(message, path)
    }

    /**
     * Returns the exception instead of throwing it, so the caller decides when to throw. The
     * checked and limit values appear only in the message text and are never compared.
     */
    fun createNoMatchException(
        path: String,
        pattern: Pattern,
        conditions: List<Condition>,
        checked: Int,
        limit: Int,
    ): ContractException {
        val message = buildNoMatchMessage(
            path = path,
            pattern = pattern,
            conditions = conditions,
            checked = checked,
            limit = limit,
        )
        return ContractException(message, path)
    }

    private fun buildUnsupportedMessage(path: String, pattern: Pattern, conditions: List<Condition>): String {
        val builder = StringBuilder()
        builder.appendLine("Cannot generate a value at '$path' because this pattern type is not supported yet.")
        builder.appendLine("Pattern type: ${pattern::class.simpleName}")
        builder.appendLine("Pattern requirements: ${describePattern(pattern)}")
        builder.appendLine("Conditions to satisfy:")
        conditions.forEach { builder.appendLine("  - ${it.describe(path)}") }
        // append, not appendLine, so the message has no trailing newline.
        builder.append("Add candidate generation support for this pattern type to resolve this condition.")
        return builder.toString()
    }

    private fun buildNoMatchMessage(
        path: String,
        pattern: Pattern,
        conditions: List<Condition>,
        checked: Int,
        limit: Int,
    ): String {
        val builder = StringBuilder()
        builder.appendLine("Could not generate a value matching this pattern and every condition.")
        builder.appendLine("Pattern requirements: ${describePattern(pattern)}")
        builder.appendLine("Conditions:")
        conditions.forEach { builder.appendLine("  - ${it.describe(path)}") }
        builder.append("Candidate values checked: $checked (limit: $limit).")
        return builder.toString()
    }

    /**
     * AnythingPattern is matched by equality, while the other branches are matched by type.
     */
    private fun describePattern(pattern: Pattern): String = when {
        pattern == AnythingPattern -> "anything"
        pattern is AnyPattern -> describeAnyPattern(pattern)
        pattern is StringPattern -> describeStringPattern(pattern)
        pattern is NumberPattern -> describeNumberPattern(pattern)
        pattern is ExactValuePattern -> "constant ${pattern.pattern}"
        // Joins the enum's values with the default ", " separator.
        pattern is EnumPattern -> "enum [${pattern.pattern.pattern.joinToString()}]"
        else -> describeFallback(pattern)
    }

    private fun describeAnyPattern(pattern: AnyPattern): String {
        // Nested unions nest the phrase. For example, a union of a plain string and a plain number
        // gives "union of string | number".
        return "union of " + pattern.pattern.joinToString(separator = " | ") { describePattern(it) }
    }

    private fun describeStringPattern(pattern: StringPattern): String {
        val parts = mutableListOf<String>()
        pattern.regex?.let { parts += "regex '$it'" }
        pattern.minLength?.let { parts += "minimum length $it" }
        pattern.maxLength?.let { parts += "maximum length $it" }
        // With minLength 1 and maxLength 5, this gives "string (minimum length 1, maximum length
        // 5)". With no bounds set, it gives just "string".
        return if (parts.isNotEmpty()) parts.joinToString(prefix = "string (", postfix = ")") else "string"
    }

    private fun describeNumberPattern(pattern: NumberPattern): String {
        val parts = mutableListOf<String>()
        pattern.minimum?.let {
            // The exclusive flag is shown only when the bound is set. For example, an exclusive
            // minimum of 0 gives "minimum (exclusive) 0".
            val exclusive = if (pattern.exclusiveMinimum) " (exclusive)" else ""
            parts += "minimum$exclusive $it"
        }
        pattern.maximum?.let {
            val exclusive = if (pattern.exclusiveMaximum) " (exclusive)" else ""
            parts += "maximum$exclusive $it"
        }
        return if (parts.isNotEmpty()) parts.joinToString(prefix = "number (", postfix = ")") else "number"
    }

    private fun describeFallback(pattern: Pattern): String {
        // simpleName is null for anonymous classes, hence the "pattern" fallback.
        val name = pattern::class.simpleName ?: "pattern"
        return "$name ($pattern)"
    }
}
