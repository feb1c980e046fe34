/*
 * Turns a SIMPLE criteria condition string into a Criterion by parsing it with ExpressionParser
 * and walking the resulting Expression tree. Not nodes become negated criteria, Logical nodes
 * become two-element CompoundConditions, and each Comparison becomes a FieldCondition whose
 * operator type is chosen by the kind of literal on its right. Anything else at a branch, such as
 * a bare identifier or literal, stops the build with an exception.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaType
import io.ralraro.arazzo.internal.condition.BooleanOperator
import io.ralraro.arazzo.internal.condition.CompoundCondition
import io.ralraro.arazzo.internal.condition.CompoundCondition.LogicalOperator
import io.ralraro.arazzo.internal.condition.FieldCondition
import io.ralraro.arazzo.internal.condition.NullCheck
import io.ralraro.arazzo.internal.condition.NullOperator
import io.ralraro.arazzo.internal.condition.NumericOperator
import io.ralraro.arazzo.internal.condition.StringOperator

class ExpressionCriteriaFactory : CriteriaStrategy {
    override fun createMatcher(criteria: Criteria): Criterion {
        // Other criteria types are rejected with IllegalArgumentException before any parsing
        // happens.
        require(criteria.type == CriteriaType.SIMPLE) { "Criteria type not supported: ${criteria.type} by ${this::class.simpleName}" }
        val parser = ExpressionParser.create(criteria.condition)
        val ast = parser.parse()
        return buildExpression(ast)
    }

    /**
     * Recursion follows the tree shape, so a condition like !(a > 1 && b == 2) yields the negation
     * of one compound holding two field conditions.
     */
    private fun buildExpression(expression: Expression): Criterion {
        return when (expression) {
            is Expression.Not -> buildExpression(expression.expr).negate()
            is Expression.Comparison -> buildComparison(expression)
            is Expression.Logical -> buildLogical(expression)
            else -> throw RuntimeException("Unsupported expression: $expression")
        }
    }

    private fun toVariableName(expression: Expression): String {
        // Only an identifier on the left is accepted; 3 < count is rejected rather than swapped
        // around.
        if (expression !is Expression.Identifier) throw IllegalArgumentException("Left side of comparison must be a variable, not $expression")
        return expression.name
    }

    /**
     * The literal type on the right picks the operator family: for count >= 3 the Number branch
     * resolves >= through NumericOperator and builds FieldCondition("count", that operator, 3).
     */
    private fun buildComparison(comparison: Expression.Comparison): Criterion {
        return when (comparison.right) {
            is Expression.Number -> buildNumberComparison(comparison)
            is Expression.StringLiteral -> buildStringComparison(comparison)
            is Expression.BooleanLiteral -> buildBooleanComparison(comparison)
            is Expression.NullLiteral -> buildNullComparison(comparison)
            else -> throw RuntimeException("Unsupported right side of comparison: ${comparison.right}")
        }
    }

    private fun buildNumberComparison(comparison: Expression.Comparison): Criterion {
        // Repeats the dispatch check so the compiler can smart-cast right to Number and read its
        // value.
        if (comparison.right !is Expression.Number) throw IllegalArgumentException("Right side of comparison must be a number, not ${comparison.right}")

        val key = toVariableName(comparison.left)
        val value = comparison.right.value

        val operator = NumericOperator.fromSymbol(comparison.operator)
        return FieldCondition(key, operator, value)
    }

    private fun buildStringComparison(comparison: Expression.Comparison): Criterion {
        if (comparison.right !is Expression.StringLiteral) throw IllegalArgumentException("Right side of comparison must be a string, not ${comparison.right}")

        val key = toVariableName(comparison.left)
        val value = comparison.right.value

        val operator = StringOperator.fromSymbol(comparison.operator)
        return FieldCondition(key, operator, value)
    }

    private fun buildBooleanComparison(comparison: Expression.Comparison): Criterion {
        if (comparison.right !is Expression.BooleanLiteral) throw IllegalArgumentException("Right side of comparison must be a boolean, not ${comparison.right}")

        val key = toVariableName(comparison.left)
        val value = comparison.right.value

        val operator = BooleanOperator.fromSymbol(comparison.operator)
        return FieldCondition(key, operator, value)
    }

    private fun buildNullComparison(comparison: Expression.Comparison): Criterion {
        if (comparison.right !is Expression.NullLiteral) throw IllegalArgumentException("Right side of comparison must be null, not ${comparison.right}")

        val key = toVariableName(comparison.left)
        // A null literal carries no value, so the NullCheck.NULL marker is passed as the compared
        // value.
        val value = NullCheck.NULL

        val operator = NullOperator.fromSymbol(comparison.operator)
        return FieldCondition(key, operator, value)
    }

    private fun buildLogical(logical: Expression.Logical): Criterion {
        // Both sides are built before the operator is checked, so a malformed subtree is reported
        // ahead of an unknown operator.
        val left = buildExpression(logical.left)
        val right = buildExpression(logical.right)

        val criterion = listOf(left, right)
        return when (logical.operator) {
            "&&" -> CompoundCondition(criterion, LogicalOperator.AND)
            "||" -> CompoundCondition(criterion, LogicalOperator.OR)
            else -> throw RuntimeException("Unknown logical operator: ${logical.operator}")
        }
    }
}
