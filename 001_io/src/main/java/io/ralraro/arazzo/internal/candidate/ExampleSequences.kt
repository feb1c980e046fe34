/*
 * Builds lazy sequences of example values for patterns, ordered so that values taken from
 * constraints and the path come before generated ones. Each public builder concatenates finite
 * prefixes (constraint pairs, path-mapped values, numeric boundary values) with an endless tail,
 * except enumExamples, which is finite. The endless tails come from randomValues, or from date,
 * time and date-time walks outward from the current moment. Callers must take a bounded prefix.
 * The resolver is used only for generation, and pathSegmentMapper only for turning the split path
 * into values.
 */
package io.ralraro.arazzo.internal.candidate

import io.ralraro.arazzo.internal.condition.Condition
import io.ralraro.arazzo.internal.condition.Condition.NullCondition
import io.ralraro.arazzo.internal.condition.Condition.NumericCondition
import io.ralraro.arazzo.internal.condition.Condition.StringCondition
import io.ralraro.arazzo.internal.condition.NullOperator
import io.ralraro.arazzo.internal.condition.StringOperator
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.ISO8601
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.RFC3339
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.TimePattern
import io.ralraro.core.value.ScalarValue
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

internal class ExampleSequences(
    private val resolver: Resolver,
    private val pathSegmentMapper: (List<String>) -> Sequence<String>,
) {
    /**
     * Boundary and constraint-derived numbers come first, so a caller taking a short prefix tests
     * edges before random values.
     */
    fun numberExamples(pattern: NumberPattern, candidate: PatternCandidateContext): Sequence<Any> = sequence {
        yieldAll(numberCandidates(pattern, candidate.constraints))
        yieldAll(randomValues(pattern))
    }

    /**
     * NullCondition pairs are skipped here, while every other constraint kind contributes its
     * pairs.
     */
    fun objectExamples(pattern: Pattern, candidate: PatternCandidateContext): Sequence<Any> = sequence {
        yieldAll(candidate.constraints.asSequence()
            .filterNot { it is NullCondition }
            .flatMap { it.pairs() })
        yieldAll(pathExamples(candidate.path))
        yieldAll(randomValues(pattern))
    }

    fun regexExamples(pattern: Pattern, candidate: PatternCandidateContext): Sequence<Any> = sequence {
        val stringConstraints = candidate.constraints.filterIsInstance<StringCondition>()
        yieldAll(stringConstraints.asSequence().flatMap { it.pairs() })
        // take is needed because randomValues never ends. Without it, later regex conditions, path
        // examples and pattern examples would never be reached.
        stringConstraints.filter { it.condition == StringOperator.REGEX }.forEach { condition ->
            val regexPattern = StringPattern(null, null, null, null, condition.comparisonValue)
            yieldAll(randomValues(regexPattern).take(MAX_EXAMPLES))
        }
        yieldAll(pathExamples(candidate.path))
        yieldAll(patternExamples(pattern))
    }

    fun enumExamples(pattern: EnumPattern, candidate: PatternCandidateContext): Sequence<Any> {
        val hasNotNullCondition = candidate.constraints.any { it is NullCondition && it.condition == NullOperator.IS_NOT_NULL }
        // Without an IS_NOT_NULL condition only scalar enum values are offered
        return pattern.pattern.pattern.asSequence()
            .filterIsInstance<ExactValuePattern>()
            .filter { hasNotNullCondition || it.pattern is ScalarValue }
            .map { it.pattern.toNativeValue() ?: it.pattern }
    }

    /**
     * String-condition pairs are excluded only from this first part. regexExamples then yields
     * them again after the non-string pairs.
     */
    fun nonRegexExamples(pattern: Pattern, candidate: PatternCandidateContext): Sequence<Any> = sequence {
        yieldAll(candidate.constraints.asSequence().filterNot { it is StringCondition }.flatMap { it.pairs() })
        yieldAll(regexExamples(pattern, candidate))
    }

    fun candidateExamples(pattern: Pattern, candidate: PatternCandidateContext): Sequence<Any> = sequence {
        yieldAll(candidate.constraints.asSequence().flatMap { it.pairs() })
        yieldAll(randomValues(pattern))
    }

    fun randomValues(pattern: Pattern): Sequence<Any> = sequence {
        // Every value in the sequence is generated with isNegative set to true.
        val resolverCopy = resolver.copy(isNegative = true)
        // The loop has no exit, so consumers must bound the sequence with take, first or similar.
        while (true) {
            val value = pattern.generate(resolverCopy)
            yield(value.toNativeValue() ?: value)
        }
    }

    /**
     * The object patterns DatePattern, TimePattern and DateTimePattern get a walk around the
     * current time instead of random values.
     */
    private fun patternExamples(pattern: Pattern): Sequence<Any> = when (pattern) {
        DatePattern -> currentDateExamples()
        TimePattern -> currentTimeExamples()
        DateTimePattern -> currentDateTimeExamples()
        else -> randomValues(pattern)
    }

    private fun currentDateExamples(): Sequence<Any> = sequence {
        val today = LocalDate.parse(RFC3339.currentDate())
        yield(today.toString())

        // The order is today, today-1, today+1, today-2, today+2, and so on, so the nearest dates
        // come first.
        var dayDiff = 1L
        while (true) {
            yield(today.minusDays(dayDiff).toString())
            yield(today.plusDays(dayDiff).toString())
            dayDiff += 1
        }
    }

    private fun currentDateTimeExamples(): Sequence<Any> = sequence {
        val now = OffsetDateTime.parse(RFC3339.currentDateTime())
        // FORMATTER keeps whole seconds and writes the offset as Z or ±HH:MM, so any fractional
        // seconds of now are dropped.
        yield(now.format(FORMATTER))

        var timeDiff = 1L
        while (true) {
            yield(now.minusSeconds(timeDiff).format(FORMATTER))
            yield(now.plusSeconds(timeDiff).format(FORMATTER))
            timeDiff += 1
        }
    }

    private fun currentTimeExamples(): Sequence<Any> = sequence {
        val now = LocalTime.parse(ISO8601.currentTime, DateTimeFormatter.ISO_TIME)
        yield(now.format(DateTimeFormatter.ISO_TIME))

        var timeDiff = 1L
        while (true) {
            yield(now.minusSeconds(timeDiff).format(DateTimeFormatter.ISO_TIME))
            yield(now.plusSeconds(timeDiff).format(DateTimeFormatter.ISO_TIME))
            timeDiff += 1
        }
    }

    /**
     * Segments arrive innermost first, with array indices collapsed and empty keys dropped, before
     * the mapper sees them.
     */
    private fun pathExamples(path: String): Sequence<Any> = pathSegmentMapper(path.splitPath())

    private fun numberCandidates(pattern: NumberPattern, constraints: List<Condition>): Sequence<Any> {
        // Exclusive bounds move by ONE even in double format. For example, an exclusive minimum of
        // 10 gives 11, while a numeric condition value of 5 in double format gives 5.1 and 4.9.
        val step = if (pattern.isDoubleFormat) BigDecimal("0.1") else BigDecimal.ONE
        val candidates = mutableListOf<BigDecimal>()
        pattern.minimum?.let { minimum -> candidates += if (pattern.exclusiveMinimum) minimum.add(BigDecimal.ONE) else minimum }
        pattern.maximum?.let { maximum -> candidates += if (pattern.exclusiveMaximum) maximum.subtract(BigDecimal.ONE) else maximum }
        candidates += listOf(BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ONE.negate())
        constraints.filterIsInstance<NumericCondition>().forEach { condition ->
            val comparison = condition.comparisonValue.toBigDecimal()
            candidates += comparison
            candidates += condition.condition.wrap(condition.comparisonValue).toBigDecimal()
            candidates += comparison.add(step)
            candidates += comparison.subtract(step)
        }
        // BigDecimal equality includes scale, so 1 and 1.0 both survive distinct. In integer
        // format, toNumber strips zeros and both become Int 1.
        val unique = candidates.distinct()
        return unique.asSequence().map { it.toNumber(pattern.isDoubleFormat) }
    }

    // Path segments with indices collapsed to "[*]", innermost first
    private fun String.splitPath(): List<String> =
        PointerSegment.parseSegments(this)
            .map {
                when (it) {
                    is PointerSegment.KeySegment -> it.key
                    is PointerSegment.IndexSegment -> "[*]"
                }
            }
            .filter { it.isNotEmpty() }
            .reversed()

    /**
     * Examples: 2.50 strips to 2.5, fails both exact conversions and becomes Double 2.5.
     * 3000000000 fails intValueExact and becomes a Long.
     */
    private fun BigDecimal.toNumber(isDoubleFormat: Boolean): Number = when {
        isDoubleFormat -> toDouble()
        else -> this.stripTrailingZeros().let { bd ->
            bd.runCatching { intValueExact() }.getOrElse {
                bd.runCatching { longValueExact() }.getOrElse { bd.toDouble() }
            }
        }
    }

    /**
     * Going through toString keeps a Double such as 0.1 as exactly 0.1, rather than its binary
     * expansion.
     */
    private fun Number.toBigDecimal(): BigDecimal =
        if (this is BigDecimal) this else BigDecimal(this.toString())

    private companion object {
        // Caps how many generated strings each REGEX condition contributes.
        const val MAX_EXAMPLES = 100
        val FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    }
}
