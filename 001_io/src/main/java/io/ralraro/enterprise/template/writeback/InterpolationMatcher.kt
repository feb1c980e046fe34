package io.ralraro.enterprise.template.writeback

import io.ralraro.enterprise.template.trace.TemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplatePartTrace

object InterpolationMatcher {
    /**
     * Keys are part indices. Null when expressions are adjacent or the input does not fit the
     * literals in exactly one way.
     */
    fun <N> match(node: TemplateNodeTrace.InterpolatedTemplateNodeTrace<N>, input: String): Map<Int, String>? {
        if (hasAdjacentWildcards(node.parts)) return null

        val regex = buildRegex(node.parts)
        val result = regex.matchEntire(input) ?: return null
        // The same pattern with greedy captures splits the input the same way only when exactly one split fits.
        val greedy = node.parts.joinToString("", "^", "$") {
            when (it) {
                is TemplatePartTrace.LiteralTemplatePartTrace -> Regex.escape(it.text)
                is TemplatePartTrace.ExpressionTemplatePartTrace -> "(.*)"
            }
        }.toRegex(setOf(RegexOption.DOT_MATCHES_ALL)).matchEntire(input)
        if (greedy?.groupValues != result.groupValues) return null
        val indices = groupIndices(node.parts)
        // Groups follow part order. Example: parts "id-", expression, "-x" against "id-42-x" give
        // {1: "42"}.
        return (indices zip result.groupValues.drop(1)).toMap()
    }

    private fun <N> buildRegex(parts: List<TemplatePartTrace<N>>): Regex {
        val sb = StringBuilder()
        sb.append("^")
        parts.forEach {
            // Literals match verbatim; each expression captures lazily, stopping at the earliest
            // point where the rest still matches.
            when(it) {
                is TemplatePartTrace.LiteralTemplatePartTrace -> sb.append(Regex.escape(it.text))
                is TemplatePartTrace.ExpressionTemplatePartTrace -> sb.append("(.*?)")
            }
        }
        sb.append("$")
        // DOT_MATCHES_ALL lets captured values span line breaks.
        return sb.toString().toRegex(setOf(RegexOption.DOT_MATCHES_ALL))
    }

    private fun <N> groupIndices(parts: List<TemplatePartTrace<N>>): List<Int> {
        return parts.withIndex().filter { it.value is TemplatePartTrace.ExpressionTemplatePartTrace }.map { it.index }
    }

    // Two expressions with nothing between them cannot be told apart when matching.
    private fun <N> hasAdjacentWildcards(parts: List<TemplatePartTrace<N>>): Boolean {
        // Empty literals are dropped first, because expression, "", expression is still ambiguous.
        return parts
            .filterNot { it is TemplatePartTrace.LiteralTemplatePartTrace && it.text.isEmpty() }
            .zipWithNext()
            .any { (a, b) ->
                a is TemplatePartTrace.ExpressionTemplatePartTrace<N> &&
                b is TemplatePartTrace.ExpressionTemplatePartTrace<N>
            }
    }
}
