/*
 * Checks a condition whose right-hand side is a reference path. On every evaluation it resolves
 * the path through the resolver, then maps the resolved value to a matcher; a missing or invalid
 * path raises a ContractException tagged with the description. inverse wraps this check in
 * NegatedCheck.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.criteria.TypedAssertion
import io.ralraro.core.pattern.ContractException

internal class ReferenceCheck(private val path: String, private val description: String, private val mapper: (Any?) -> ValueMatcher<*>) : TypedAssertion {
    override fun evaluateTyped(context: ConditionResolver): ValueMatcher<*> {
        // Resolving here rather than in the constructor reads the value again on each call. A
        // Resolved null is passed to mapper as null.
        return when (val resolved = context.resolveReference(path)) {
            is Resolution.Resolved -> mapper(resolved.value)
            is Resolution.Missing -> throw ContractException("Missing RHS path: ${resolved.path}", description)
            is Resolution.Invalid -> throw ContractException("Invalid RHS: ${resolved.message}", description)
        }
    }

    override fun evaluate(target: CandidateSource, context: ConditionResolver): Map<String, Any> {
        return evaluateTyped(context).evaluate(target, context)
    }

    override fun inverse(): Assertion = NegatedCheck(this) as Assertion

    override fun toString(): String = description
}
