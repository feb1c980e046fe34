/*
 * Produces a lazy sequence of candidate example values for a pattern, visiting it case by case
 * under a path and a list of constraints. Scalar, text, constant and delegated cases map to fixed
 * values or to calls on the ExampleSequences generator. Deferred cases are resolved through the
 * Resolver and visited again by this visitor. Alternatives are each visited by a fresh visitor
 * sharing the context, and their sequences are interleaved round-robin. Object, list and
 * unsupported patterns yield random values only under an IS_NOT_NULL condition.
 */
package io.ralraro.arazzo.internal.candidate

import io.ralraro.arazzo.internal.condition.Condition
import io.ralraro.arazzo.internal.condition.NullOperator
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.fold.AnyOfPatternCase
import io.ralraro.core.pattern.fold.ConstantPatternCase
import io.ralraro.core.pattern.fold.DeferredPatternCase
import io.ralraro.core.pattern.fold.DelegatedPatternCase
import io.ralraro.core.pattern.fold.IndexedListPatternCase
import io.ralraro.core.pattern.fold.ObjectPatternCase
import io.ralraro.core.pattern.fold.OneOfPatternCase
import io.ralraro.core.pattern.fold.OpaquePatternCase
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.pattern.fold.RepeatedListPatternCase
import io.ralraro.core.pattern.fold.ScalarPatternCase
import io.ralraro.core.pattern.fold.TextPatternCase
import io.ralraro.core.value.NullValue

@Suppress("UNCHECKED_CAST")
internal class PatternExampleVisitor(
    private val context: PatternCandidateContext,
    private val resolver: Resolver,
    private val generator: ExampleSequences,
) : PatternVisitor<PatternCandidateContext, Sequence<Any?>> {
    /**
     * The context given at construction is the starting context for the whole traversal.
     */
    override val rootContext: PatternCandidateContext
        get() = context

    override fun opaque(case: OpaquePatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> {
        // AnythingPattern goes to the general candidate generator. Any other opaque pattern is
        // either generated under a not-null-only constraint set or reported as unsupported.
        return if (case.pattern == AnythingPattern) {
            generator.candidateExamples(case.pattern, case.context)
        } else {
            generateOrReport(case.pattern, case.context)
        }
    }

    override fun scalar(case: ScalarPatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> {
        // Null and boolean patterns have a fixed, finite set of candidates, with NullValue rather
        // than Kotlin null for the null case. Other known scalar kinds go to the generator, and
        // unknown ones are reported.
        return when (val pattern = case.pattern) {
            is NullPattern -> sequenceOf(NullValue)
            is BooleanPattern -> sequenceOf(false, true)
            is NumberPattern -> generator.numberExamples(pattern, case.context)
            is ScalarType -> generator.objectExamples(pattern, case.context)
            else -> generateOrReport(pattern, case.context)
        }
    }

    override fun text(case: TextPatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> =
        generator.regexExamples(case.pattern, case.context)

    /**
     * An exact value yields a single candidate: its native form when conversion gives a non-null
     * result, and otherwise the stored value itself.
     */
    override fun constant(case: ConstantPatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> =
        when (val pattern = case.pattern) {
            is ExactValuePattern -> sequenceOf(pattern.pattern.toNativeValue() ?: pattern.pattern)
            else -> generateOrReport(pattern, case.context)
        }

    override fun delegated(
        case: DelegatedPatternCase<out Pattern, out Pattern, PatternCandidateContext>,
    ): Sequence<Any?> =
        when (val pattern = case.pattern) {
            is EnumPattern -> generator.enumExamples(pattern, case.context)
            else -> generator.nonRegexExamples(pattern, case.context)
        }

    /**
     * Resolves the deferred reference and visits the result with this same visitor. The cast
     * narrows the visit result to the sequence type this visitor returns.
     */
    override fun deferred(case: DeferredPatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> =
        case.resolveAndVisit(this, resolver) as Sequence<Any?>

    override fun oneOf(case: OneOfPatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> =
        combineAlternatives(case.alternatives, case.context)

    override fun anyOf(case: AnyOfPatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> =
        combineAlternatives(case.alternatives, case.context)

    private fun combineAlternatives(
        patterns: List<Pattern>,
        context: PatternCandidateContext,
    ): Sequence<Any?> =
        interleave(
            patterns.map { pattern ->
                sequence {
                    // Wrapping each alternative in sequence {} defers its visit until interleave
                    // first pulls from it. A failure while building one alternative is then
                    // recorded by nextOrRecord instead of stopping the others.
                    yieldAll(pattern.accept(PatternExampleVisitor(context, resolver, generator)) as Sequence<Any?>)
                }
            },
        )

    override fun objectProperties(case: ObjectPatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> =
        generateWhenNullable(case.pattern, case.context)

    override fun indexedList(case: IndexedListPatternCase<out Pattern, PatternCandidateContext>): Sequence<Any?> =
        generateWhenNullable(case.pattern, case.context)

    override fun repeatedList(
        case: RepeatedListPatternCase<out Pattern, PatternCandidateContext>,
    ): Sequence<Any?> =
        generateWhenNullable(case.pattern, case.context)

    private fun generateWhenNullable(pattern: Pattern, context: PatternCandidateContext): Sequence<Any?> =
        if (context.constraints.any { it is Condition.NullCondition && it.condition == NullOperator.IS_NOT_NULL }) {
            generator.randomValues(pattern)
        } else {
            emptySequence()
        }

    private fun generateOrReport(pattern: Pattern, context: PatternCandidateContext): Sequence<Any?> {
        // An unsupported pattern is tolerated only when there is at least one constraint and every
        // constraint is IS_NOT_NULL. An empty list, or any other condition, throws with the path,
        // pattern and conditions.
        if (context.constraints.isNotEmpty() &&
            context.constraints.all { it is Condition.NullCondition && it.condition == NullOperator.IS_NOT_NULL }
        ) return generateWhenNullable(pattern, context)
        GenerationErrors.throwUnsupportedPattern(
            path = context.path,
            pattern = pattern,
            conditions = context.constraints,
        )
    }

    private fun interleave(sequences: List<Sequence<Any?>>): Sequence<Any?> =
        sequence {
            val iterators = sequences.map { it.iterator() }.toMutableList()
            val errors = mutableListOf<Exception>()
            var yielded = false
            // Round-robin: take the front iterator, emit one value and put that iterator at the
            // back. An exhausted or failing iterator is not re-added. For A = [a1, a2] and B =
            // [b1], the output is a1, b1, a2.
            while (iterators.isNotEmpty()) {
                val iterator = iterators.removeAt(0)
                val value = nextOrRecord(iterator, errors) ?: continue
                yielded = true
                yield(value)
                iterators += iterator
            }
            // Recorded errors surface only when no alternative produced any value; otherwise they
            // are dropped.
            rethrowFirst(yielded, errors)
        }

    @Suppress("TooGenericExceptionCaught")
    private fun nextOrRecord(iterator: Iterator<Any?>, errors: MutableList<Exception>): Any? =
        try {
            // Both hasNext and next may run an alternative's deferred visit, so both sit inside
            // the try.
            if (iterator.hasNext()) iterator.next() else null
        } catch (e: Exception) {
            errors += e
            null
        }

    private fun rethrowFirst(anyYielded: Boolean, errors: List<Exception>) {
        if (!anyYielded) errors.firstOrNull()?.let { throw it }
    }
}
