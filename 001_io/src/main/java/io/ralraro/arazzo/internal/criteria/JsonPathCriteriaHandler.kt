/*
 * Handler the factory picks for JSON_PATH criteria. It first checks the type and throws
 * IllegalArgumentException for any other type.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType

internal class JsonPathCriteriaHandler : CriteriaHandler {
    override fun evaluate(criteria: Criteria): Assertion {
        require(criteria.type == CriteriaType.JSON_PATH) {
            "Criteria type not supported: ${criteria.type} by ${this::class.simpleName}"
        }

        TODO("Not yet implemented")
    }
}
