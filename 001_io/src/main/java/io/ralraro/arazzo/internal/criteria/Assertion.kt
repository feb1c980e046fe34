package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.condition.CandidateSource
import io.ralraro.arazzo.internal.condition.ConditionResolver

interface Assertion {
    val delegate: Assertion
    fun evaluate(candidates: CandidateSource, resolver: ConditionResolver): Map<String, Any?>
    /**
     * check never calls this assertion's own evaluate; it forwards both arguments to
     * delegate.evaluate.
     */
    fun check(candidates: CandidateSource, resolver: ConditionResolver): Map<String, Any?> {
        return delegate.evaluate(candidates, resolver)
    }
}
