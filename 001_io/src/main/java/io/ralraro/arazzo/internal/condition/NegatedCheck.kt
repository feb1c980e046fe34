/*
 * Wraps a typed assertion and inverts the matcher it builds at evaluation time; evaluate runs that
 * inverted matcher, and inverse returns the wrapped assertion, so negating twice unwraps.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.criteria.TypedAssertion

internal class NegatedCheck(private val inner: TypedAssertion) : TypedAssertion {
    override fun evaluateTyped(context: ConditionResolver): ValueMatcher<*> = inner.evaluateTyped(context).inverse()
    override fun evaluate(target: CandidateSource, context: ConditionResolver): Map<String, Any> = evaluateTyped(context).evaluate(target, context)
    override fun inverse(): Assertion = inner as Assertion
    override fun toString(): String = "NOT ($inner)"
}
