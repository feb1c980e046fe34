/*
 * Converts each criterion through CriteriaStrategy.factory and joins the results, in list order,
 * into one AND compound condition.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.criteria.CriteriaStrategy
import io.ralraro.arazzo.internal.condition.CompoundCondition

fun combineWithAnd(criteria: List<Criteria>): CompoundCondition {
    val items = criteria.map { criterion -> CriteriaStrategy.factory.toCriterion(criterion) }
    return CompoundCondition(items, CompoundCondition.LogicalOperator.AND)
}
