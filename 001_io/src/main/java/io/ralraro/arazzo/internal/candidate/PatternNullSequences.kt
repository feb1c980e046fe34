/*
 * Lazily produces candidate values for a pattern under a key, driven by its conditions. When any
 * null condition is present, null-state markers and NullValue come first. Regular examples then
 * come from PatternExampleVisitor, using one ExampleSequences factory shared across calls. An
 * IS_NULL condition stops generation after the null-like candidates.
 */
package io.ralraro.arazzo.internal.candidate

import io.ralraro.arazzo.internal.condition.Condition
import io.ralraro.arazzo.internal.condition.NullOperator
import io.ralraro.arazzo.internal.condition.NullState
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.NullValue

internal class PatternNullSequences(
    private val resolver: Resolver,
    sequences: (List<String>) -> Sequence<String>
) {
    private val factory = ExampleSequences(resolver, sequences)

    fun valuesFor(pattern: Pattern, key: String, conditions: List<Condition>, nullable: Boolean): Sequence<Any> = sequence {
        // An IS_NULL condition only admits null-like candidates, so nothing else is generated
        if (conditions.any { it is Condition.NullCondition && it.condition == NullOperator.IS_NULL }) {
            // With NOT_NULL filtered out, at most NULL and NullValue remain; for example, a
            // nullable pattern that accepts NullValue yields exactly those two.
            yieldAll(nullabilitySequence(pattern, nullable).filterNot { it == NullState.NOT_NULL })
            return@sequence
        }

        // Other null conditions put the full nullability sequence ahead of the visitor's examples
        // instead of replacing them.
        if (conditions.any { it is Condition.NullCondition }) {
            yieldAll(nullabilitySequence(pattern, nullable))
        }

        val candidate = PatternCandidateContext(key, conditions)
        yieldAll(pattern.accept(PatternExampleVisitor(candidate, resolver, factory)) as Sequence<Any>)
    }

    /**
     * The order is NULL, then NullValue if the pattern accepts it, then NOT_NULL if the pattern
     * can also give a non-null value.
     */
    private fun nullabilitySequence(pattern: Pattern, nullable: Boolean): Sequence<Any> = sequence {
        if (nullable) yield(NullState.NULL)
        if (pattern.matches(NullValue, resolver).isSuccess()) yield(NullValue)
        if (nullable && pattern.isNullable(resolver)) yield(NullState.NOT_NULL)
    }
}
