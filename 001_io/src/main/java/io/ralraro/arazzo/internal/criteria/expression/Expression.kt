/*
 * Represents parsed criteria as an immutable expression tree whose nodes each carry their source
 * text range, and decides whether one expression is covered by another. Runtime operands, accesses
 * and indexes are flattened into lists of string segments, with any JSON pointer parsed into
 * further segments, so that paths can be compared by equality or by prefix. Containment walks down
 * through negations, logical operands and comparison operands.
 */
package io.ralraro.arazzo.internal.criteria.expression

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.criterion.TextRange

sealed interface Expression {
    val range: TextRange

    data class Literal(val value: Value, override val range: TextRange) : Expression
    data class RuntimeOperand(val path: RuntimeOperandPath, override val range: TextRange) : Expression
    data class Access(val target: Expression, val name: String, override val range: TextRange) : Expression
    data class Index(val target: Expression, val index: Int, override val range: TextRange) : Expression
    data class Not(val expression: Expression, override val range: TextRange) : Expression
    data class Logical(
        val left: Expression,
        val operator: LogicalOperator,
        val right: Expression,
        override val range: TextRange,
    ) : Expression

    data class Comparison(
        val left: Expression,
        val operator: ComparisonOperator,
        val right: Expression,
        override val range: TextRange,
    ) : Expression

    @Suppress("ComplexCondition")
    fun contains(other: Expression): Boolean = when {
        sameExpression(this, other) -> true
        this is Not -> expression.contains(other)
        // A path node matches any path-like other when either path is a prefix of the other, so
        // [a, b] contains [a, b, c] and the reverse also holds; a non-path other gives false.
        this is RuntimeOperand || this is Access || this is Index -> pathsMatch(this, other)
        this is Logical -> left.contains(other) || right.contains(other)
        this is Comparison ->
            left.contains(other) || right.contains(other) || (other is Comparison && sameOperands(this, other))

        else -> false
    }

    private fun sameOperands(expr: Comparison, other: Comparison): Boolean = when {
        expr.operator != other.operator -> false
        // When both comparisons test against a null literal, the direction of the prefix depends
        // on the operator rather than on matching both ways.
        isWildcard(expr.right) && isWildcard(other.right) -> operatorMatches(expr, other)
        !sameExpression(expr.right, other.right) -> false
        else -> pathsMatch(expr.left, other.left)
    }

    private fun pathsMatch(expr: Expression, other: Expression): Boolean {
        val exprPath = expr.toPath() ?: return false
        val otherPath = other.toPath() ?: return false
        // Each side's toPath returns null when that side is not a path, so literals and logical
        // nodes never match here.
        return exprPath == otherPath || exprPath.startsWith(otherPath) || otherPath.startsWith(exprPath)
    }

    // For null comparisons, `!=` matches when this path extends the other path, `==` when the other path extends this one.
    private fun operatorMatches(expr: Comparison, other: Comparison): Boolean {
        val exprPath = expr.left.toPath() ?: return false
        val otherPath = other.left.toPath() ?: return false
        // For example, with NEQ, a left path of [a, b, c] matches [a, b], but [a, b] does not
        // match [a, b, c]; any other operator gives false.
        return when (expr.operator) {
            ComparisonOperator.NEQ -> exprPath == otherPath || exprPath.startsWith(otherPath)
            ComparisonOperator.EQ -> exprPath == otherPath || otherPath.startsWith(exprPath)
            else -> false
        }
    }

    private fun isWildcard(expr: Expression): Boolean = expr is Literal && expr.value == Value.NullValue

    @Suppress("ComplexCondition")
    private fun sameExpression(expr: Expression, other: Expression): Boolean = when {
        expr is Literal && other is Literal -> expr.value == other.value
        expr is Not && other is Not -> sameExpression(expr.expression, other.expression)
        // Compares only the flattened paths, so two spellings that reach the same segments count
        // as the same expression.
        expr is RuntimeOperand || expr is Access || expr is Index -> expr.toPath() == other.toPath()
        expr is Logical && other is Logical ->
            expr.operator == other.operator &&
                sameExpression(expr.left, other.left) &&
                sameExpression(expr.right, other.right)

        expr is Comparison && other is Comparison ->
            expr.operator == other.operator &&
                sameExpression(expr.left, other.left) &&
                sameExpression(expr.right, other.right)

        else -> false
    }

    /**
     * Builds the path from the root, then the stored segments, then the pointer's segments. Access
     * appends the name and Index appends the decimal index, so a chain resting on a non-path node
     * yields null.
     */
    private fun Expression.toPath(): List<String>? = when (this) {
        is RuntimeOperand ->
            listOf(path.root) + path.segments + path.toPathSegments()

        is Access -> target.toPath()?.let { it + name }
        is Index -> target.toPath()?.let { it + index.toString() }
        else -> null
    }

    private fun List<String>.startsWith(prefix: List<String>): Boolean =
        prefix.size <= size && prefix.indices.all { this[it] == prefix[it] }

    private fun RuntimeOperandPath.toPathSegments(): List<String> {
        // Without a pointer the path gets no further segments; key segments give their key and
        // index segments give their decimal text.
        val source = pointer ?: return emptyList()
        return PointerSegment.parseSegments(source).map { segment ->
            when (segment) {
                is PointerSegment.KeySegment -> segment.key
                is PointerSegment.IndexSegment -> segment.index.toString()
            }
        }
    }
}
