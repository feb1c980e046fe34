/*
 * Combines assertions under an AND or OR junction and evaluates them into a map from path to
 * generated value. AND turns typed assertions into their resolved form, groups value matchers by
 * path, settles each group to one value, then evaluates the remaining conditions against a source
 * that offers those settled values first. OR returns the first condition that evaluates without
 * throwing. If every condition throws, OR raises a ContractException with all of their failures.
 * Inverse applies De Morgan's law: it swaps the junction and inverts each child.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.criteria.TypedAssertion
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage

data class CompositeCondition(
    private val conditions: List<Assertion>,
    private val junction: Junction
) : Assertion {
    enum class Junction {
        AND, OR
    }

    override fun inverse(): CompositeCondition {
        val inversedJunction = when (this.junction) {
            Junction.AND -> Junction.OR
            Junction.OR -> Junction.AND
        }
        return CompositeCondition(conditions.map { it.inverse() }, inversedJunction)
    }

    override fun evaluate(input: CandidateSource, resolver: ConditionResolver): Map<String, Any> {
        return when (junction) {
            Junction.AND -> resolveAnd(input, resolver)
            Junction.OR -> resolveOr(input, resolver)
        }
    }

    private fun resolveAnd(input: CandidateSource, resolver: ConditionResolver): Map<String, Any> {
        val completeResolved = conditions.map { assertion ->
            if (assertion is TypedAssertion) assertion.evaluateTyped(resolver) else assertion
        }
        val allAssertions = completeResolved.filterIsInstance<ValueMatcher<*>>()
        val nonAssertions = completeResolved.filter { it !is ValueMatcher<*> }
        // Grouping by path makes several matchers on one path, such as x > 1 and x < 5, yield a
        // single value that meets all of them; without it, the map sum would keep only the last
        // matcher's value.
        val groups = allAssertions.groupBy { it.path }
        val assertionResults = groups.values.fold(emptyMap<String, Any>()) { accumulated, matchers ->
            accumulated + resolveGroup(matchers, input, resolver)
        }
        // Nested conditions then reuse a value already settled for a path instead of producing a
        // conflicting one.
        val subInput = input.withValues(assertionResults)
        val nonAssertionResults = nonAssertions.fold(emptyMap<String, Any>()) { accumulated, condition ->
            accumulated + condition.evaluate(subInput, resolver)
        }
        // On a duplicate key, the non-matcher result wins, because the right side of + overrides.
        return assertionResults + nonAssertionResults
    }

    // Finds one value for a path that satisfies every matcher on it: first among the candidates, then among the matchers' own results.
    private fun resolveGroup(matchers: List<ValueMatcher<*>>, input: CandidateSource, resolver: ConditionResolver): Map<String, Any> {
        // A single matcher has nothing to reconcile, so its own result is used as is.
        if (matchers.size == 1) return matchers.first().evaluate(input, resolver)

        val key = matchers.first().path
        val failures = mutableListOf<Throwable>()

        // A failing candidate lookup is recorded rather than rethrown, so the fallback loop below
        // still runs and the failure ends up suppressed on the final error.
        val additional = try {
            input.candidates(key, matchers.map { it.predicate }).firstOrNull { candidate -> matchers.all { it.satisfies(candidate) } }
        } catch (exception: Exception) {
            failures.add(exception)
            null
        }
        if (additional != null) return mapOf(key to additional)

        for (matcher in matchers) {
            try {
                val result = matcher.evaluate(input, resolver)
                // A matcher whose result has no value for this path is skipped.
                val value = result[key] ?: continue
                if (matchers.all { it.satisfies(value) }) return result
            } catch (throwable: Throwable) {
                failures.add(throwable)
            }
        }

        val errorMessage = CompositeCondition(matchers, Junction.AND).toString()
        throw ContractException("Invalid conditions, a value cannot be generated that satisfies all", errorMessage).apply {
            for (failure in failures) this.addSuppressed(failure)
        }
    }

    private fun resolveOr(input: CandidateSource, resolver: ConditionResolver): Map<String, Any> {
        val results = conditions.map { condition ->
            try {
                // This return is non-local: it leaves resolveOr with the first successful result,
                // and later conditions are never evaluated.
                return condition.evaluate(input, resolver)
            } catch (contractException: ContractException) {
                contractException.failure()
            } catch (exception: Exception) {
                Result.Failure(exceptionCauseMessage(exception), breadCrumb = condition.toString())
            }
        }
        val errorReport = Result.Failure.fromFailures(results).reportString()
        throw ContractException("Invalid conditions, a value cannot be generated that satisfies any" + "\n$errorReport", breadCrumb = this.toString())
    }

    /**
     * Unions every value that each condition yields per key, recursing into nested composites. The
     * junction is ignored here.
     */
    fun collectValues(input: CandidateSource, resolver: ConditionResolver): Map<String, Set<Any>> {
        return conditions.fold(mutableMapOf<String, Set<Any>>()) { result, condition ->
            val values = when (condition) {
                is CompositeCondition -> condition.collectValues(input, resolver)
                else -> condition.evaluate(input,resolver)
            }
            for ((key, value) in values) {
                // A Set result merges element by element and any other value as one element; nulls
                // are dropped. For example, {a: 1} and {a: {2, 3}} give a -> {1, 2, 3}.
                val valueAsSet = value as? Set<Any?> ?: setOf(value)
                result[key] = result.getOrDefault(key, emptySet()) union valueAsSet.filterNotNull().toSet()
            }
            result
        }
    }

    /**
     * Renders, for example, "AND {" followed by each child indented by four spaces and a closing
     * brace.
     */
    override fun toString(): String {
        return conditions.joinToString(
            prefix = "${junction.name} {\n",
            separator = "\n",
            postfix = "\n}"
        ) { condition -> condition.toString().prependIndent() }
    }

    // Offers the already resolved value for a key before the source's own candidates.
    private fun CandidateSource.withValues(values: Map<String, Any>): CandidateSource = CandidateSource { key, predicates ->
        sequence {
            values[key]?.let { yield(it) }
            yieldAll(this@withValues.candidates(key, predicates))
        }
    }
}
