/*
 * Contract for a compiled criterion that can be evaluated against candidates through a resolver,
 * or negated.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.condition.CandidateSource
import io.ralraro.arazzo.internal.condition.ConditionResolver

interface Assertion {
    fun inverse(): Assertion
    fun evaluate(candidates: CandidateSource, resolver: ConditionResolver): Map<String, Any>
}
