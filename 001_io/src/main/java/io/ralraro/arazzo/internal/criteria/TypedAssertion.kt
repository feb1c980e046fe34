/*
 * An Assertion that can also hand back its ValueMatcher from a resolver alone, with no candidates
 * needed.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.condition.ValueMatcher

interface TypedAssertion : Assertion {
    fun evaluateTyped(resolver: ConditionResolver): ValueMatcher<*>
}
