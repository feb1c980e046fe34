/*
 * Compiles a simple-criteria condition string into a tree of assertions. CriterionParser parses
 * the string, and a failed parse becomes one ContractException. Logical nodes become two-element
 * AND/OR CompositeConditions, and Not nodes invert their compiled child. Each comparison becomes a
 * ValueMatcher whose type follows its right-hand literal. A right side that names a runtime value
 * becomes a ReferenceCheck, whose callback compiles the resolved value into a ValueMatcher later.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.condition.BooleanOperator
import io.ralraro.arazzo.internal.condition.CompositeCondition
import io.ralraro.arazzo.internal.condition.NullOperator
import io.ralraro.arazzo.internal.condition.NullState
import io.ralraro.arazzo.internal.condition.NumericOperator
import io.ralraro.arazzo.internal.condition.ReferenceCheck
import io.ralraro.arazzo.internal.condition.StringOperator
import io.ralraro.arazzo.internal.condition.ValueMatcher
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.parse.CriterionParser
import io.ralraro.arazzo.internal.criteria.expression.ComparisonOperator
import io.ralraro.arazzo.internal.criteria.expression.Expression
import io.ralraro.arazzo.internal.criteria.expression.LogicalOperator
import io.ralraro.arazzo.internal.criteria.expression.Value
import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType
import io.ralraro.core.pattern.ContractException

internal class SimpleCriteriaHandler : CriteriaHandler {
    override fun evaluate(criteria: Criteria): Assertion {
        require(criteria.type == CriteriaType.SIMPLE) {
            "Criteria type not supported: ${criteria.type} by ${this::class.simpleName}"
        }

        // A Failure throws instead of returning, so callers get either a whole assertion tree or
        // an exception.
        return when (val result = CriterionParser.parse(criteria.condition)) {
            is CriterionResult.Success -> compileExpression(result.value)
            is CriterionResult.Failure -> throw buildError(criteria.condition, result.diagnostics)
        }
    }

    private fun buildError(expression: String, diagnostics: List<CriterionExpressionDiagnostic>): ContractException {
        // Two diagnostics "a" and "b" give the message "a; b", with the full condition string as
        // breadcrumb.
        val message = diagnostics.joinToString("; ") { it.message }
        return ContractException(message, expression)
    }

    private fun compileExpression(expression: Expression): Assertion {
        // Recursion ends only at comparisons. Any other node kind, such as a bare literal, throws
        // ContractException.
        return when (expression) {
            is Expression.Logical -> compileLogical(expression)
            is Expression.Comparison -> compileComparison(expression)
            is Expression.Not -> compileExpression(expression.expression).inverse()
            else -> throw ContractException(
                errorMessage = "Unsupported expression: $expression",
                breadCrumb = expression.toString()
            )
        }
    }

    private fun compileComparison(expression: Expression.Comparison): Assertion {
        val name = leftSideName(expression.left)

        // Only literals and runtime operands are accepted on the right. The left name is the
        // breadcrumb for anything else.
        return when (val rhs = expression.right) {
            is Expression.Literal -> compileLiteralByType(expression, name, rhs.value)
            is Expression.RuntimeOperand -> compileVariableRhs(expression, name, rhs)
            else -> throw ContractException(
                errorMessage = "Unsupported right side of comparison: $rhs",
                breadCrumb = name
            )
        }
    }

    private fun compileLogical(expression: Expression.Logical): Assertion {
        val left = compileExpression(expression.left)
        // Both sides compile eagerly, so an unsupported node anywhere fails now, not at
        // evaluation. Three AND-ed comparisons yield nested two-element composites.
        val right = compileExpression(expression.right)
        val conditions = listOf(left, right)
        return when (expression.operator) {
            LogicalOperator.AND -> CompositeCondition(conditions, CompositeCondition.Junction.AND)
            LogicalOperator.OR -> CompositeCondition(conditions, CompositeCondition.Junction.OR)
        }
    }

    private fun leftSideName(expression: Expression): String {
        // The name is built from the inside out. If an operand's normalized path is P, indexing
        // its field x at 0 gives "P.x[0]".
        return when (expression) {
            is Expression.RuntimeOperand -> PointerSegment.normalizePointer(ArazzoWorkflowUtils.toExpressionName(expression.path.raw))
            is Expression.Access -> "${leftSideName(expression.target)}.${expression.name}"
            is Expression.Index -> "${leftSideName(expression.target)}[${expression.index}]"
            else -> throw ContractException(
                errorMessage = "Left side of comparison must be a variable, not $expression",
                breadCrumb = expression.toString()
            )
        }
    }

    // The right side is resolved at evaluation time and then compiled as a literal
    private fun compileVariableRhs(expression: Expression.Comparison, name: String, rhs: Expression.RuntimeOperand): Assertion {
        // With left name N, operator symbol S and raw path R, the description is "N S R".
        val expressionString = "$name ${expression.operator.symbol} ${rhs.path.raw}"
        // The path is normalized exactly as leftSideName treats an operand on the left.
        val normalizedContext = PointerSegment.normalizePointer(ArazzoWorkflowUtils.toExpressionName(rhs.path.raw))
        // The lambda captures the comparison and left name, so the resolved value is matched using
        // the comparison's own operator.
        return ReferenceCheck(
            path = normalizedContext,
            description = expressionString
        ) { compileLiteral(expression, name, it, expression.operator) }
    }

    private fun compileLiteral(expression: Expression.Comparison, name: String, value: Any?, operator: ComparisonOperator): ValueMatcher<*> {
        // A resolved number becomes its toString text, which parseNumber reads back later. Lists,
        // maps and other types throw ContractException.
        val literal = when (value) {
            null -> Value.NullValue
            is Boolean -> Value.BooleanValue(value)
            is String -> Value.StringValue(value, value)
            is Number -> Value.NumberValue(value.toString())
            else -> throw ContractException(errorMessage = "Unsupported RHS literal type ${value::class.simpleName} $value", breadCrumb = "$name $operator $value")
        }
        return compileLiteralByType(expression, name, literal)
    }

    private fun compileLiteralByType(expression: Expression.Comparison, name: String, value: Value): ValueMatcher<*> {
        // There is no else branch, so every Value variant must be handled here.
        return when (value) {
            is Value.NullValue -> nullCriteria(expression, name, value)
            is Value.StringValue -> stringCriteria(expression, name, value)
            is Value.NumberValue -> numericCriteria(expression, name, value)
            is Value.BooleanValue -> booleanCriteria(expression, name, value)
        }
    }

    private fun numericCriteria(expression: Expression.Comparison, name: String, value: Value): ValueMatcher<Number> {
        require(value is Value.NumberValue) { "Right side of the expressions must be numeric literal, not $value" }

        // Each typed builder maps the same symbol through its own operator family, so the allowed
        // operators depend on the literal's type.
        val operator = NumericOperator.fromSymbol(expression.operator.symbol)
        // The expected value is an Int, Long or Double, not the raw text.
        return ValueMatcher(
            path = name,
            operator = operator,
            expected = value.raw.parseNumber()
        )
    }

    private fun stringCriteria(expression: Expression.Comparison, name: String, value: Value): ValueMatcher<String> {
        require(value is Value.StringValue) { "Right side of the expressions must be string literal, not $value" }

        val operator = StringOperator.fromSymbol(expression.operator.symbol)
        return ValueMatcher(
            path = name,
            operator = operator,
            expected = value.value
        )
    }

    private fun booleanCriteria(expression: Expression.Comparison, name: String, value: Value): ValueMatcher<Boolean> {
        require(value is Value.BooleanValue) { "Right side of the expressions must be boolean literal, not $value" }

        val operator = BooleanOperator.fromSymbol(expression.operator.symbol)
        return ValueMatcher(
            path = name,
            operator = operator,
            expected = value.value
        )
    }

    private fun nullCriteria(expression: Expression.Comparison, name: String, value: Value): ValueMatcher<NullState> {
        require(value is Value.NullValue) { "Right side of comparison must be null literal, not $value" }
        val operator = NullOperator.fromSymbol(expression.operator.symbol)
        // A null literal carries no payload, so the expected value is always NullState.NULL and
        // only the operator varies.
        return ValueMatcher(
            path = name,
            expected = NullState.NULL,
            operator = operator
        )
    }

    private fun String.parseNumber(): Number {
        val raw = this
        return when {
            raw.contains('.') -> raw.toDouble()
            else -> raw.toIntOrNull() ?: raw.toLongOrNull() ?: raw.toDouble()
        }
    }
}
