/*
 * Holds a parsed criteria condition as an immutable tree of literals, identifiers, comparisons,
 * logical joins and negations, and answers two structural questions about it. includes searches
 * the tree for a matching node, and usesIdentifier checks that every identifier in it names one
 * given variable. Both compare identifiers by the result of PathParser.toExpression on their
 * names, not by the raw strings.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.path.PathParser

sealed class Expression {
    data class Identifier(val name: String) : Expression()
    data class Number(val value: kotlin.Number) : Expression()
    data class StringLiteral(val value: String) : Expression()
    data class BooleanLiteral(val value: Boolean) : Expression()
    data object NullLiteral : Expression()
    data class Comparison(val left: Expression, val operator: String, val right: Expression) : Expression()
    data class Logical(val left: Expression, val operator: String, val right: Expression) : Expression()
    data class Not(val expr: Expression) : Expression()

    /**
     * Equal nodes match at once; otherwise the search descends only through Comparison and Logical
     * children, and a Comparison also matches one with the same operator and right operand whose
     * left identifiers are the same variable.
     */
    fun includes(other: Expression): Boolean {
        if (this == other) return true

        return when (this) {
            is Comparison -> {
                this.left.includes(other) || this.right.includes(other) || (other is Comparison && sameComparison(this, other))
            }
            is Logical -> this.left.includes(other) || this.right.includes(other)
            is Identifier -> other is Identifier && isSameVariable(this, other)
            else -> false
        }
    }

    /**
     * Literals count as passing, so count > 3 passes when count parses to the same path as other;
     * a Logical node needs both sides to pass, and unlike includes, paths must be equal rather
     * than prefixes.
     */
    fun usesIdentifier(other: Identifier): Boolean {
        return when (this) {
            is Comparison -> this.left.usesIdentifier(other) && this.right.usesIdentifier(other)
            is Logical -> this.left.usesIdentifier(other) && this.right.usesIdentifier(other)
            is Identifier -> PathParser.toExpression(this.name) == PathParser.toExpression(other.name)
            else -> true
        }
    }

    private fun sameComparison(first: Comparison, other: Comparison): Boolean {
        return (first.operator == other.operator && first.right == other.right) &&
                (first.left is Identifier && other.left is Identifier && isSameVariable(first.left, other.left))
    }

    // Two variables match when their paths are equal or one is a prefix of the other
    private fun isSameVariable(a: Identifier, b: Identifier): Boolean {
        val aExpr = PathParser.toExpression(a.name)
        val bExpr = PathParser.toExpression(b.name)
        return aExpr == bExpr || aExpr.startsWith(bExpr) || bExpr.startsWith(aExpr)
    }
}
