/*
 * Turns a REGEX Criteria into a FieldCondition that tests the formatted context expression against
 * the condition using StringOperator.REGEX.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaType
import io.ralraro.arazzo.internal.condition.FieldCondition
import io.ralraro.arazzo.internal.condition.StringOperator

class RegexStrategy : CriteriaStrategy {
    override fun createMatcher(criteria: Criteria): Criterion {
        if (criteria.type != CriteriaType.REGEX) {
            throw IllegalArgumentException("Criteria type not supported: ${criteria.type} by ${this::class.simpleName}")
        }
        // A null context throws before any condition is built.
        val context = criteria.context ?: throw IllegalArgumentException("Context cannot be empty for Regex criteria")
        // Only the context goes through ExpressionParser.format; the condition is passed through
        // as the pattern unchanged.
        return FieldCondition(
            field = ExpressionParser.format(context),
            operator = StringOperator.REGEX,
            value = criteria.condition
        )
    }
}
