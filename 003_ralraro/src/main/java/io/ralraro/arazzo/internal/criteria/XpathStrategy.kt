/*
 * Builds a Criterion only for XPATH criteria; any other type is rejected with an
 * IllegalArgumentException naming both the type and this class.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaType

class XpathStrategy : CriteriaStrategy {
    override fun createMatcher(criteria: Criteria): Criterion {
        if (criteria.type != CriteriaType.XPATH) {
            throw IllegalArgumentException("Criteria type not supported: ${criteria.type} by ${this::class.simpleName}")
        }
        TODO("Not yet implemented")
    }
}
