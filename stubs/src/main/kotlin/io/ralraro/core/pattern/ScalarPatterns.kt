// Stand-in for the missing shared library: io.ralraro.core.pattern scalar types StringPattern, NumberPattern,
// BooleanPattern, NullPattern, EmptyStringPattern, AnythingPattern, AnyValuePattern, DateTimePattern, DatePattern,
// TimePattern, UUIDPattern, EmailPattern, Base64StringPattern, BinaryPattern, RegexConstrainedPattern, ISO8601,
// RFC3339 (written from their callers).
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.fold.OpaquePatternCase
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.pattern.fold.ScalarPatternCase
import io.ralraro.core.pattern.fold.TextPatternCase
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toBigDecimal
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

/** Shared behaviour of the single-value types. */
private fun Pattern.scalarNewBasedOn(): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))

private fun Pattern.scalarNegatives(config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
    val others: List<Pattern> = if (config.withDataTypeNegatives)
        kotlin.collections.listOf(NullPattern, StringPattern(), NumberPattern(), BooleanPattern())
    else kotlin.collections.listOf(NullPattern)
    return others.filter { it.javaClass != this.javaClass && !this.matches(it.generate(Resolver()), Resolver()).isSuccess() }
        .asSequence()
        .map { HasValue<Pattern>(it, "${this.typeName} mutated to ${it.typeName}") }
}

/** This type encompasses another when every value of the other matches this. */
private fun Pattern.scalarEncompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
    return when (val other = resolvedHop(otherPattern, otherResolver)) {
        is ExactValuePattern -> matches(other.pattern, thisResolver)
        is AnyPattern -> Result.fromResults(other.pattern.map { scalarEncompasses(it, thisResolver, otherResolver, typeStack) })
        is EnumPattern -> Result.fromResults(other.values.map { matches(it, thisResolver) })
        else ->
            if (other.javaClass == this.javaClass) Result.Success()
            else Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
    }
}

/**
 * In mock mode an example may hold a matcher ("$match(...)") for a value of any type: the mock's matcher checks it.
 * An example's lookup ("$(name)") stands for a value of any type that its test resolves when it runs.
 */
private fun Pattern.typeMismatch(value: Value?, resolver: Resolver): Result =
    if (value is StringValue && (resolver.mockMode && value.hasMatcherTemplate() || Substitution.isOrContainsLookup(value.string))) Result.Success()
    else Result.Failure(resolver.mismatchMessages.typeMismatch(this, value))

data class StringPattern(
    override val typeAlias: String? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val example: String? = null,
    val regex: String? = null,
) : ScalarType {
    override val typeName: String = "string"
    override val pattern: Any = "(string)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val string = when (sampleData) {
            is StringValue -> sampleData.string
            is EmptyString -> ""
            else -> return typeMismatch(sampleData, resolver)
        }
        if (minLength != null && string.length < minLength)
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("string with minLength $minLength", "\"$string\" of length ${string.length}"))
        if (maxLength != null && string.length > maxLength)
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("string with maxLength $maxLength", "\"$string\" of length ${string.length}"))
        if (regex != null && !Regex(regex).matches(string))
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("string matching regex $regex", "\"$string\""))
        return Result.Success()
    }

    override fun generate(resolver: Resolver): Value {
        example?.let { return StringValue(it) }
        regex?.let { r -> RegexGenerator.generate(r, minLength, maxLength)?.let { return StringValue(it) } }
        val length = when {
            minLength != null && maxLength != null -> (minLength + maxLength) / 2
            minLength != null -> maxOf(minLength, 5)
            maxLength != null -> minOf(maxLength, 5)
            else -> 5
        }
        return StringValue((1..length).map { ALPHABET.random() }.joinToString(""))
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        scalarNegatives(config) +
            listOfNotNull(
                minLength?.takeIf { it > 0 }?.let { HasValue<Pattern>(StringPattern(maxLength = it - 1), "string shorter than minLength $it") },
                maxLength?.let { HasValue<Pattern>(StringPattern(minLength = it + 1, maxLength = it + 1), "string longer than maxLength $it") },
            ).asSequence()

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is StringPattern -> when {
                regex != null && other.regex != regex -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage("string matching regex $regex", other.regex?.let { "string matching regex $it" } ?: "string"))
                minLength != null && (other.minLength ?: 0) < minLength -> Result.Failure("Expected string with minLength $minLength, but the other string may be shorter")
                maxLength != null && (other.maxLength ?: Int.MAX_VALUE) > maxLength -> Result.Failure("Expected string with maxLength $maxLength, but the other string may be longer")
                else -> Result.Success()
            }
            is DateTimePattern, is DatePattern, is TimePattern, is UUIDPattern, is EmailPattern, is Base64StringPattern -> Result.Success()
            else -> scalarEncompasses(other, thisResolver, otherResolver, typeStack)
        }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.text(TextPatternCase(this, context))

    companion object {
        private val ALPHABET = ('A'..'Z') + ('a'..'z')
    }
}

data class NumberPattern(
    override val typeAlias: String? = null,
    val minimum: BigDecimal? = null,
    val exclusiveMinimum: Boolean = false,
    val maximum: BigDecimal? = null,
    val exclusiveMaximum: Boolean = false,
    val isDoubleFormat: Boolean = true,
    val isDoubleType: Boolean = isDoubleFormat,
    val example: String? = null,
) : ScalarType {
    override val typeName: String = "number"
    override val pattern: Any = "(number)"

    private val integerOnly: Boolean get() = !isDoubleFormat || !isDoubleType

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is NumberValue) return typeMismatch(sampleData, resolver)
        val number = sampleData.number.toBigDecimal()
        if (integerOnly && number.stripTrailingZeros().scale() > 0)
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("integer", sampleData.toStringLiteral()))
        minimum?.let { min ->
            val ok = if (exclusiveMinimum) number > min else number >= min
            if (!ok) return Result.Failure(resolver.mismatchMessages.mismatchMessage("number ${if (exclusiveMinimum) ">" else ">="} $min", sampleData.toStringLiteral()))
        }
        maximum?.let { max ->
            val ok = if (exclusiveMaximum) number < max else number <= max
            if (!ok) return Result.Failure(resolver.mismatchMessages.mismatchMessage("number ${if (exclusiveMaximum) "<" else "<="} $max", sampleData.toStringLiteral()))
        }
        return Result.Success()
    }

    override fun generate(resolver: Resolver): Value {
        example?.let { return parsedScalarValue(it) as? NumberValue ?: NumberValue(it.toBigDecimal()) }
        val low = minimum ?: maximum?.minus(BigDecimal(100)) ?: BigDecimal.ONE
        val high = maximum ?: low.plus(BigDecimal(1000))
        if (integerOnly) {
            var from = low.setScale(0, RoundingMode.CEILING)
            if (exclusiveMinimum && from.compareTo(low) == 0) from += BigDecimal.ONE
            var to = high.setScale(0, RoundingMode.FLOOR)
            if (exclusiveMaximum && to.compareTo(high) == 0) to -= BigDecimal.ONE
            if (to < from) to = from
            val value = from + BigDecimal(Random.nextLong(0, (to - from).toLong().coerceAtMost(1_000_000) + 1))
            return NumberValue(if (value.abs() < BigDecimal(Int.MAX_VALUE)) value.toInt() else value.toLong())
        }
        val fraction = BigDecimal(0.1 + Random.nextDouble() * 0.8)
        return NumberValue((low + (high - low) * fraction).setScale(2, RoundingMode.HALF_UP).toDouble())
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        scalarNegatives(config) +
            listOfNotNull(
                minimum?.let { HasValue<Pattern>(ExactValuePattern(NumberValue(if (exclusiveMinimum) it else it - BigDecimal.ONE)), "number below minimum $it") },
                maximum?.let { HasValue<Pattern>(ExactValuePattern(NumberValue(if (exclusiveMaximum) it else it + BigDecimal.ONE)), "number above maximum $it") },
            ).asSequence()

    override fun parse(value: String, resolver: Resolver): Value =
        parsedScalarValue(value) as? NumberValue ?: throw ContractException("Expected a number, but got \"$value\"")

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is NumberPattern -> when {
                integerOnly && !other.integerOnly -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage("integer", "number"))
                minimum != null && (other.minimum == null || other.minimum < minimum) -> Result.Failure("Expected number >= $minimum, but the other number may be smaller")
                maximum != null && (other.maximum == null || other.maximum > maximum) -> Result.Failure("Expected number <= $maximum, but the other number may be larger")
                else -> Result.Success()
            }
            else -> scalarEncompasses(other, thisResolver, otherResolver, typeStack)
        }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
}

data class BooleanPattern(val example: String? = null) : ScalarType {
    override val typeAlias: String? = null
    override val typeName: String = "boolean"
    override val pattern: Any = "(boolean)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else typeMismatch(sampleData, resolver)

    override fun generate(resolver: Resolver): Value = example?.let { BooleanValue(it.trim() == "true") } ?: BooleanValue(Random.nextBoolean())
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = scalarNegatives(config)
    override fun parse(value: String, resolver: Resolver): Value = when (value.trim()) {
        "true" -> BooleanValue(true)
        "false" -> BooleanValue(false)
        else -> throw ContractException("Expected a boolean, but got \"$value\"")
    }
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
}

object NullPattern : ScalarType {
    override val typeAlias: String? = null
    override val typeName: String = "null"
    override val pattern: Any = "(null)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData is NullValue || sampleData is EmptyString) Result.Success()
        else typeMismatch(sampleData, resolver)

    override fun generate(resolver: Resolver): Value = NullValue
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.trim() == "null" || value.isEmpty()) NullValue else throw ContractException("Expected null, but got \"$value\"")
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
    override fun toString(): String = "NullPattern"
}

object EmptyStringPattern : Pattern {
    override val typeAlias: String? = null
    override val typeName: String = "empty"
    override val pattern: Any = "(empty)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        sampleData == null || sampleData is EmptyString -> Result.Success()
        sampleData is StringValue && sampleData.string.isEmpty() -> Result.Success()
        else -> Result.Failure(resolver.mismatchMessages.mismatchMessage("empty string", sampleData.displayableValue()))
    }

    override fun generate(resolver: Resolver): Value = EmptyString
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isEmpty()) EmptyString else throw ContractException("Expected an empty string, but got \"$value\"")
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        if (resolvedHop(otherPattern, otherResolver) is EmptyStringPattern) Result.Success()
        else Result.Failure(thisResolver.mismatchMessages.mismatchMessage("empty string", otherPattern.typeName))
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun toString(): String = "EmptyStringPattern"
}

/** Matches any value (null included); generates a string. */
object AnythingPattern : Pattern {
    override val typeAlias: String? = null
    override val typeName: String = "anything"
    override val pattern: Any = "(anything)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringValue(UUID.randomUUID().toString().take(8))
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()
    override fun parse(value: String, resolver: Resolver): Value = parsedValue(value)
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result = Result.Success()
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.opaque(OpaquePatternCase(this, context))
    override fun toString(): String = "AnythingPattern"
}

/** Any JSON value: matches everything, and generates a string. */
object AnyValuePattern : Pattern {
    override val typeAlias: String? = null
    override val typeName: String = "anyvalue"
    override val pattern: Any = "(anyvalue)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringValue(UUID.randomUUID().toString().take(8))
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()
    override fun parse(value: String, resolver: Resolver): Value = parsedValue(value)
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result = Result.Success()
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun toString(): String = "AnyValuePattern"
}

/** A string type whose values must parse with the given check. */
private fun Pattern.formattedMatch(sampleData: Value?, resolver: Resolver, format: String, check: (String) -> Unit): Result {
    val string = (sampleData as? StringValue)?.string ?: return typeMismatch(sampleData, resolver)
    return try {
        check(string)
        Result.Success()
    } catch (e: Exception) {
        Result.Failure(resolver.mismatchMessages.mismatchMessage(format, "\"$string\""))
    }
}

object RFC3339 {
    fun currentDate(): String = LocalDate.now(ZoneOffset.UTC).toString()
    fun currentDateTime(): String = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}

object ISO8601 {
    val currentTime: String get() = LocalTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_TIME)
}

object DateTimePattern : ScalarType {
    override val typeAlias: String? = null
    override val typeName: String = "datetime"
    override val pattern: Any = "(datetime)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        formattedMatch(sampleData, resolver, "date-time (RFC 3339)") { OffsetDateTime.parse(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }
    override fun generate(resolver: Resolver): Value = StringValue(RFC3339.currentDateTime())
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = scalarNegatives(config)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value).also { matches(it, resolver).throwOnFailure() }
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
}

object DatePattern : ScalarType {
    override val typeAlias: String? = null
    override val typeName: String = "date"
    override val pattern: Any = "(date)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        formattedMatch(sampleData, resolver, "date (RFC 3339)") { LocalDate.parse(it) }
    override fun generate(resolver: Resolver): Value = StringValue(RFC3339.currentDate())
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = scalarNegatives(config)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value).also { matches(it, resolver).throwOnFailure() }
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
}

object TimePattern : ScalarType {
    override val typeAlias: String? = null
    override val typeName: String = "time"
    override val pattern: Any = "(time)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        formattedMatch(sampleData, resolver, "time (ISO 8601)") { DateTimeFormatter.ISO_TIME.parse(it) }
    override fun generate(resolver: Resolver): Value = StringValue(ISO8601.currentTime)
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = scalarNegatives(config)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value).also { matches(it, resolver).throwOnFailure() }
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
}

object UUIDPattern : ScalarType {
    override val typeAlias: String? = null
    override val typeName: String = "uuid"
    override val pattern: Any = "(uuid)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        formattedMatch(sampleData, resolver, "uuid") { require(UUID.fromString(it).toString().equals(it, ignoreCase = true)) }
    override fun generate(resolver: Resolver): Value = StringValue(UUID.randomUUID().toString())
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = scalarNegatives(config)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value).also { matches(it, resolver).throwOnFailure() }
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
}

data class EmailPattern(val stringPatternDelegate: StringPattern = StringPattern()) : ScalarType {
    override val typeAlias: String? = null
    override val typeName: String = "email"
    override val pattern: Any = "(email)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val base = stringPatternDelegate.matches(sampleData, resolver)
        if (base is Result.Failure) return base
        return formattedMatch(sampleData, resolver, "email address") { require(EMAIL.matches(it)) }
    }
    override fun generate(resolver: Resolver): Value = StringValue("${stringPatternDelegate.generate(resolver).toStringLiteral().lowercase().take(10).ifEmpty { "user" }}@example.com")
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = scalarNegatives(config)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value).also { matches(it, resolver).throwOnFailure() }
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))

    companion object {
        private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    }
}

data class Base64StringPattern(override val typeAlias: String? = null) : ScalarType {
    override val typeName: String = "base64"
    override val pattern: Any = "(base64string)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        formattedMatch(sampleData, resolver, "base64 string") { Base64.getDecoder().decode(it) }
    override fun generate(resolver: Resolver): Value = StringValue(Base64.getEncoder().encodeToString(Random.nextBytes(12)))
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = scalarNegatives(config)
    override fun parse(value: String, resolver: Resolver): Value = StringValue(value).also { matches(it, resolver).throwOnFailure() }
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
}

data class BinaryPattern(override val typeAlias: String? = null) : ScalarType {
    override val typeName: String = "binary"
    override val pattern: Any = "(binary)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BinaryValue || sampleData is StringValue) Result.Success() else typeMismatch(sampleData, resolver)
    override fun generate(resolver: Resolver): Value = BinaryValue(Random.nextBytes(16))
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()
    override fun parse(value: String, resolver: Resolver): Value = BinaryValue(value.toByteArray())
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        scalarEncompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.scalar(ScalarPatternCase(this, context))
}

/** Another pattern whose values must, as text, also match a regex. */
data class RegexConstrainedPattern(val basePattern: Pattern, val regex: String, val resolver: Resolver) : Pattern {
    override val typeAlias: String? get() = basePattern.typeAlias
    override val typeName: String get() = basePattern.typeName
    override val pattern: Any get() = basePattern

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val base = basePattern.matches(sampleData, resolver)
        if (base is Result.Failure) return base
        val text = sampleData?.toStringLiteral() ?: ""
        return if (Regex(regex).matches(text)) Result.Success()
        else Result.Failure(resolver.mismatchMessages.mismatchMessage("value matching regex $regex", "\"$text\""))
    }

    override fun generate(resolver: Resolver): Value {
        RegexGenerator.generate(regex)?.let { text ->
            val parsed = runCatching { basePattern.parse(text, resolver) }.getOrNull()
            if (parsed != null && matches(parsed, resolver).isSuccess()) return parsed
        }
        return basePattern.generate(resolver)
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = scalarNewBasedOn()
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        basePattern.negativeBasedOn(row, resolver, config)
    override fun parse(value: String, resolver: Resolver): Value = basePattern.parse(value, resolver)
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        basePattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = basePattern.accept(visitor, context)
}
