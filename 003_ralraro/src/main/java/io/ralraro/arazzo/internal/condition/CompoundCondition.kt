/*
 * Combines criteria under AND or OR and turns them into a map of generated values per key. AND
 * groups FieldCondition operands by key, resolves each group to one value, then evaluates the
 * remaining operands with those values merged in. OR returns the result of the first operand that
 * evaluates without throwing, and otherwise throws a ContractException listing every failure.
 * negate applies De Morgan's law, swapping the operator and negating each operand.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage

data class CompoundCondition(
    private val operands: List<Criterion>,
    private val operator: LogicalOperator
) : Criterion {

    /**
     * For example AND {a, b} becomes OR {not a, not b}; nested compounds are negated through their
     * own negate.
     */
    override fun negate(): CompoundCondition {
        val negatedOperator = when (operator) {
            LogicalOperator.AND -> LogicalOperator.OR
            LogicalOperator.OR -> LogicalOperator.AND
        }
        val negatedOperands = operands.map { it.negate() }
        return CompoundCondition(negatedOperands, negatedOperator)
    }

    override fun evaluate(values: Map<String, Any?>, resolver: ConditionResolver): Map<String, Any?> {
        return when (operator) {
            LogicalOperator.AND -> evaluateAnd(values, resolver)
            LogicalOperator.OR -> evaluateOr(values, resolver)
        }
    }

    /**
     * Gathers every value the operands produce per key instead of picking one; nested compounds
     * recurse into collectValues, so neither their operator nor this one is applied.
     */
    fun collectValues(
        values: Map<String, Any?>,
        resolver: ConditionResolver
    ): Map<String, Set<Any?>> {
        val valuesByKey = mutableMapOf<String, MutableSet<Any?>>()
        operands.forEach { operand ->
            val evaluated = when (operand) {
                is CompoundCondition -> operand.collectValues(values, resolver)
                else -> operand.evaluate(values, resolver)
            }

            evaluated.forEach { (key, value) ->
                val valueSet = when (value) {
                    is Set<*> -> value.filterNotNull().toSet()
                    // A Set contributes its non-null members, null contributes nothing but still
                    // registers the key with an empty set, and any other value counts as one
                    // element.
                    null -> emptySet()
                    else -> setOf(value)
                }
                valuesByKey[key] = (valuesByKey[key] ?: emptySet()).plus(valueSet).toMutableSet()
            }
        }
        return valuesByKey
    }

    private fun evaluateAnd(values: Map<String, Any?>, resolver: ConditionResolver): Map<String, Any?> {
        val (fieldConditions, others) = operands.partition { it is FieldCondition<*> }
        val groupedFieldConditions = fieldConditions.filterIsInstance<FieldCondition<*>>().groupBy { it.key }

        val fieldResults = groupedFieldConditions.entries.fold(emptyMap<String, Any?>()) { acc, (key, conditions) ->
            acc + resolveGroup(key, conditions, values, resolver)
        }

        // Remaining operands see the values already resolved for the field conditions
        val otherResults = others.fold(emptyMap<String, Any?>()) { acc, operand ->
            acc + operand.evaluate(values + fieldResults, resolver)
        }
        // On a key produced by both, the other operands' value wins because the right side of +
        // overrides.
        return fieldResults + otherResults
    }

    /**
     * Operands are tried in order and later ones are never evaluated after a success; an empty
     * operand list throws at once with no causes.
     */
    private fun evaluateOr(values: Map<String, Any?>, resolver: ConditionResolver): Map<String, Any?> {
        val causes = mutableListOf<Result.Failure>()
        for (operand in operands) {
            try {
                return operand.evaluate(values, resolver)
            } catch (e: ContractException) {
                causes += e.failure()
            } catch (e: Exception) {
                causes += Result.Failure(exceptionCauseMessage(e), breadCrumb = operand.toString())
            }
        }

        throw ContractException(
            "Invalid conditions, a value cannot be generated that satisfies any\n${Result.Failure.fromFailures(causes).reportString()}",
            breadCrumb = this.toString()
        )
    }

    private fun resolveGroup(
        key: String,
        conditions: List<FieldCondition<*>>,
        values: Map<String, Any?>,
        resolver: ConditionResolver
    ): Map<String, Any?> {
        // A lone condition needs no reconciliation and is evaluated directly with the resolver.
        if (conditions.size == 1) return conditions.first().evaluate(values, resolver)

        // Look for a single value that every condition on this key accepts
        val value = conditions.first().matchValue(values) { given -> conditions.all { it.matchValue(given) != null } }

        // Fails only when no shared value was found and some pair is incompatible; if every pair
        // is compatible, the first condition's own generated value is used below.
        if (value == null && conditions.any { first -> conditions.any { second -> first != second && !isCompatible(first, second) } }) {
            throw ContractException(
                "Invalid conditions, a value cannot be generated that satisfies all",
                breadCrumb = CompoundCondition(conditions, LogicalOperator.AND).toString()
            )
        }

        if (value != null) return mapOf(key to value)

        return conditions.first().evaluate(values, resolver)
    }

    // True when a value generated for the first condition is also accepted by the second
    private fun isCompatible(first: FieldCondition<*>, second: FieldCondition<*>): Boolean {
        return runCatching {
            // Generation uses no prior values and a default resolver, and any exception from
            // generating or matching counts as incompatible.
            val firstValue = first.evaluate(emptyMap(), ConditionResolver())
            second.matchValue(firstValue) != null
        }.getOrDefault(false)
    }

    /**
     * Renders as the operator name, then each operand indented on its own lines, inside braces;
     * this text also serves as the error breadcrumb.
     */
    override fun toString(): String {
        return operands.joinToString(
            separator = "\n",
            prefix = "$operator {\n",
            postfix = "\n}"
        ) { it.toString().prependIndent() }
    }

    enum class LogicalOperator {
        AND, OR;
    }
}
