/*
 * Picks a handler from a criteria's type and returns the Assertion that handler builds.
 * Factory.create makes a new, stateless handler on every call. Because the interface is sealed,
 * all handlers must live in this package and module.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType

sealed interface CriteriaHandler {
    fun evaluate(criteria: Criteria): Assertion

    companion object Factory {
        fun create(criteria: Criteria): Assertion {
            // The when has no else branch, so adding a CriteriaType breaks compilation until a
            // handler is mapped here.
            val criteriaHandler = when (criteria.type) {
                CriteriaType.SIMPLE -> SimpleCriteriaHandler()
                CriteriaType.JSON_PATH -> JsonPathCriteriaHandler()
                CriteriaType.REGEX -> RegexCriteriaHandler()
                CriteriaType.XPATH -> XpathCriteriaHandler()
            }

            return criteriaHandler.evaluate(criteria)
        }
    }
}
