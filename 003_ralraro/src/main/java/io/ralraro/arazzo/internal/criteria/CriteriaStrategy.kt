/*
 * Maps each CriteriaType to a new strategy instance and returns the Criterion that strategy builds
 * from the same Criteria.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaType

interface CriteriaStrategy {
    fun createMatcher(criteria: Criteria): Criterion

    companion object Factory {
        fun forCriteria(criteria: Criteria): Criterion {
            // The when covers every CriteriaType, so adding a type requires a branch here.
            return when(criteria.type) {
                CriteriaType.SIMPLE -> ExpressionCriteriaFactory()
                CriteriaType.JSON_PATH -> JsonPathStrategy()
                CriteriaType.REGEX -> RegexStrategy()
                CriteriaType.XPATH -> XpathStrategy()
            }.createMatcher(criteria)
        }
    }
}
