/*
 * Builds one AND composite condition from criteria, with one CriteriaHandler per criterion in list
 * order.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.criteria.CriteriaHandler
import io.ralraro.arazzo.internal.condition.CompositeCondition

fun combineAll(criteria: List<Criteria>): CompositeCondition {
    return CompositeCondition(
        criteria.fold(emptyList()) { handlers, criterion -> handlers + CriteriaHandler.create(criterion) },
        CompositeCondition.Junction.AND
    )
}

object CriteriaCombiner {
    /**
     * The full qualification is needed, because an unqualified combineAll here would call this
     * member itself.
     */
    fun combineAll(criteria: List<Criteria>): CompositeCondition = io.ralraro.arazzo.internal.step.combineAll(criteria)
}
