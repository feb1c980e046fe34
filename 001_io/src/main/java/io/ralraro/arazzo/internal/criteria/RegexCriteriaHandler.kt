/*
 * Builds a ValueMatcher that applies the criteria's condition string, using the regex string
 * operator, to the value at the normalized context path. No parsing takes place, so the condition
 * text is passed on exactly as written.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.condition.StringOperator
import io.ralraro.arazzo.internal.condition.ValueMatcher
import io.ralraro.arazzo.internal.criterion.parse.CriterionParser
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType

internal class RegexCriteriaHandler : CriteriaHandler {
    override fun evaluate(criteria: Criteria): Assertion {
        require(criteria.type == CriteriaType.REGEX) {
            "Criteria type not supported: ${criteria.type} by ${this::class.simpleName}"
        }

        // Only a null context is rejected here, with IllegalArgumentException; without a context
        // there is no path to match against.
        requireNotNull(criteria.context) {
            "Context cannot be empty for Regex criteria"
        }

        return ValueMatcher(
            path = CriterionParser.normalize(criteria.context),
            expected = criteria.condition,
            operator = StringOperator.REGEX
        )
    }
}
