/*
 * Renders parsed criteria expression trees back into source-like text and gathers the runtime
 * references they read. format hands the tree to formatWithPrecedence, which ranks each node with
 * precedenceOf and wraps a child in parentheses only when it binds more loosely than its parent
 * needs. Path nodes go through formatPath, which bottoms out in formatRuntimeExpression. That
 * method splits a runtime expression at '#' into dotted or bracketed member access plus JSON
 * Pointer segments. Names that are not plain identifiers become quoted bracket keys, and every
 * quoting site escapes backslashes before single quotes.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.PointerSegment.IndexSegment
import io.ralraro.arazzo.internal.conversion.PointerSegment.KeySegment
import io.ralraro.arazzo.internal.criteria.expression.Value as CriteriaValue
import io.ralraro.arazzo.internal.criteria.expression.Expression
import io.ralraro.arazzo.internal.criteria.expression.LogicalOperator
import io.ralraro.core.pattern.ContractException

internal object ExpressionFormatter {
    /**
     * Names matching this pattern may use dot notation: the first character is a letter,
     * underscore or $, and later characters may also be digits, so "2x" or "a-b" get brackets.
     */
    private val identifierPattern = Regex("^[a-zA-Z_$][a-zA-Z0-9_$]*$")

    fun format(expression: Expression): String = formatWithPrecedence(expression, 0)

    /**
     * Each path node contributes its whole rendered path as one string, not its inner operand, so
     * Access(op, "id") yields "x.id" rather than "x". The Set collapses references repeated across
     * both sides of a Logical or Comparison.
     */
    fun collectReferences(expression: Expression): Set<String> = when (expression) {
        is Expression.Literal -> emptySet()
        is Expression.RuntimeOperand -> setOf(formatRuntimeExpression(expression.path.raw))
        is Expression.Index -> setOf(formatPath(expression))
        is Expression.Access -> setOf(formatPath(expression))
        is Expression.Not -> collectReferences(expression.expression)
        is Expression.Logical -> collectReferences(expression.left) + collectReferences(expression.right)
        is Expression.Comparison -> collectReferences(expression.left) + collectReferences(expression.right)
    }

    /**
     * For an AND (2) whose left child is an OR (1), 1 < 2 gives "(a || b) && c". A child with
     * equal precedence is left unwrapped on either side.
     */
    private fun formatWithPrecedence(expression: Expression, minPrecedence: Int): String {
        val precedence = precedenceOf(expression)
        val rendered = when (expression) {
            is Expression.Literal -> formatValue(expression.value)
            is Expression.RuntimeOperand -> formatRuntimeExpression(expression.path.raw)
            is Expression.Index, is Expression.Access -> formatPath(expression)
            is Expression.Not -> "!" + formatWithPrecedence(expression.expression, precedence)
            is Expression.Comparison -> "${formatWithPrecedence(expression.left, precedence)} ${expression.operator.symbol} ${formatWithPrecedence(expression.right, precedence)}"
            is Expression.Logical -> "${formatWithPrecedence(expression.left, precedence)} ${expression.operator.symbol} ${formatWithPrecedence(expression.right, precedence)}"
        }
        // A Not passes 4 as the minimum, so a Comparison operand (3) renders as "!(a == b)", while
        // a path operand (5) stays bare.
        return if (precedence < minPrecedence) "($rendered)" else rendered
    }

    /**
     * Recursion follows target links down to a RuntimeOperand: Index(Access(op, "items"), 0) over
     * base "x" gives "x.items[0]". Any other node reached as a target throws ContractException.
     */
    private fun formatPath(expression: Expression): String = when (expression) {
        is Expression.RuntimeOperand -> formatRuntimeExpression(expression.path.raw)
        is Expression.Index -> "${formatPath(expression.target)}[${expression.index}]"
        is Expression.Access -> appendMember(formatPath(expression.target), expression.name)
        else -> throw ContractException("Expected path-like expression, found $expression", breadCrumb = expression.toString())
    }

    /**
     * Escaping backslashes first keeps the backslash added before a quote from being doubled, so
     * a'b becomes x['a\'b'].
     */
    private fun appendMember(target: String, name: String): String =
        if (identifierPattern.matches(name)) {
            "$target.$name"
        } else {
            "$target['${name.replace("\\", "\\\\").replace("'", "\\'")}']"
        }

    /**
     * Numbers reuse their raw text, so their written form is kept; strings get the same
     * single-quote escaping as keys.
     */
    private fun formatValue(value: CriteriaValue): String = when (value) {
        CriteriaValue.NullValue -> "null"
        is CriteriaValue.NumberValue -> value.raw
        is CriteriaValue.BooleanValue -> value.value.toString()
        is CriteriaValue.StringValue -> "'${value.value.replace("\\", "\\\\").replace("'", "\\'")}'"
    }

    // Higher values bind tighter
    private fun precedenceOf(expression: Expression): Int = when (expression) {
        is Expression.Logical -> when (expression.operator) {
            LogicalOperator.OR -> 1
            LogicalOperator.AND -> 2
        }
        is Expression.Comparison -> 3
        is Expression.Not -> 4
        is Expression.Literal,
        is Expression.RuntimeOperand,
        is Expression.Index,
        is Expression.Access -> 5
    }

    /**
     * Only the first '#' splits the text; everything from it on goes to appendJsonPointer, and
     * text without '#' gets path formatting alone.
     */
    fun formatRuntimeExpression(text: String): String {
        val body = stripBraces(text)
        val pointerIndex = body.indexOf('#')
        val path = if (pointerIndex >= 0) body.substring(0, pointerIndex) else body
        val pointer = if (pointerIndex >= 0) body.substring(pointerIndex) else null
        val base = formatPathSegments(path)
        return if (pointer == null) base else appendJsonPointer(base, pointer)
    }

    private fun formatPathSegments(path: String): String {
        // An empty path gives an empty base, so appendJsonPointer then takes the first pointer
        // segment as the root.
        if (path.isBlank()) return path
        var result = ""
        PointerSegment.parseSegments(path).forEachIndexed { index, segment ->
            result = when (segment) {
                is KeySegment -> when {
                    // The first key is emitted bare as the root, even if it is not an identifier;
                    // later keys get a dot or brackets.
                    index == 0 -> result + segment.key
                    identifierPattern.matches(segment.key) -> "$result.${segment.key}"
                    else -> "$result['${segment.key.replace("\\", "\\\\").replace("'", "\\'")}']"
                }
                is IndexSegment -> "$result[${segment.index}]"
            }
        }
        return result
    }

    /**
     * "{$steps.a}" becomes "steps.a". Braces are removed only when both are present, and the $ is
     * removed after them.
     */
    private fun stripBraces(text: String): String = text.removeSurrounding("{", "}").removePrefix("$")

    private fun appendJsonPointer(base: String, pointer: String): String {
        // A pointer of just "#" or one like "#x" is rejected here.
        if (!pointer.startsWith("#/")) {
            throw ContractException("Expected JSON Pointer to start with '#/'", breadCrumb = pointer)
        }
        var result = base
        // "~1" is decoded before "~0", so "~01" becomes "~1" and not "/". A segment "a~1b" becomes
        // "a/b" and renders as ['a/b'].
        pointer.removePrefix("#/")
            .split("/")
            .map { it.replace("~1", "/").replace("~0", "~") }
            .forEach { segment ->
                result = when {
                    result.isEmpty() -> segment
                    // Any segment that parses as an Int becomes an index, even when it was an
                    // object key; "007" gives "[7]".
                    segment.toIntOrNull() != null -> "$result[${segment.toInt()}]"
                    identifierPattern.matches(segment) -> "$result.$segment"
                    else -> "$result['${segment.replace("\\", "\\\\").replace("'", "\\'")}']"
                }
            }
        return result
    }
}
