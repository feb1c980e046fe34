// Stand-in for the missing shared library: io.ralraro.core.value.StringValue, NumberValue, BooleanValue,
// NullValue, EmptyString, BinaryValue (written from their callers).
package io.ralraro.core.value

import io.ralraro.core.pattern.BinaryPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.isPatternToken
import io.ralraro.core.pattern.patternForToken
import io.ralraro.core.value.fold.ScalarValueCase
import io.ralraro.core.value.fold.TextValueCase
import io.ralraro.core.value.fold.ValueVisitor
import java.util.Base64

private fun quoted(s: String): String = JSON_MAPPER.writeValueAsString(s)

data class StringValue(val string: String = "") : ScalarValue, XMLValue {
    override val nativeValue: String get() = string
    override val httpContentType: String = "text/plain"

    override fun displayableValue(): String = quoted(string)
    override fun toStringLiteral(): String = string
    override fun displayableType(): String = "string"
    override fun exactMatchElseType(): Pattern =
        // A matcher ("$match(...)") is checked by the mock's matcher, so here it takes any value.
        if (hasPatternTemplate()) patternForToken(string) else if (hasMatcherTemplate()) io.ralraro.core.pattern.AnythingPattern else ExactValuePattern(this)
    override fun type(): Pattern = StringPattern()
    override fun specificity(): Int = if (hasPatternTemplate()) 0 else 1
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Any = string
    override fun deepPattern(): Pattern = exactMatchElseType()
    override fun hasPatternTemplate(): Boolean = isPatternToken(string)
    override fun hasMatcherTemplate(): Boolean = string.trim().startsWith("\$match(") && string.trim().endsWith(")")
    override fun generality(): Int = if (hasSupportedTemplate()) 1 else 0
    override fun replace(oldString: String, newString: String): Value = StringValue(string.replace(oldString, newString))
    override fun <C, R> accept(visitor: ValueVisitor<C, R>, context: C): R = visitor.text(TextValueCase(this, context))

    fun isBlank(): Boolean = string.isBlank()
    fun toIntOrNull(): Int? = string.toIntOrNull()
    override fun toString(): String = string
}

data class NumberValue(val number: Number) : ScalarValue {
    override val nativeValue: Number get() = number
    override val httpContentType: String = "text/plain"

    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String = number.toString()
    override fun displayableType(): String = "number"
    override fun exactMatchElseType(): Pattern = ExactValuePattern(this)
    override fun type(): Pattern = NumberPattern()
    override fun specificity(): Int = 1
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Any = number
    override fun <C, R> accept(visitor: ValueVisitor<C, R>, context: C): R = visitor.scalar(ScalarValueCase(this, context))
    override fun toString(): String = number.toString()

    override fun equals(other: Any?): Boolean =
        other is NumberValue && number.toBigDecimal().compareTo(other.number.toBigDecimal()) == 0

    override fun hashCode(): Int = number.toBigDecimal().stripTrailingZeros().hashCode()
}

data class BooleanValue(val booleanValue: Boolean) : ScalarValue {
    override val nativeValue: Boolean get() = booleanValue
    override val httpContentType: String = "text/plain"

    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String = booleanValue.toString()
    override fun displayableType(): String = "boolean"
    override fun exactMatchElseType(): Pattern = ExactValuePattern(this)
    override fun type(): Pattern = BooleanPattern()
    override fun specificity(): Int = 1
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Any = booleanValue
    override fun <C, R> accept(visitor: ValueVisitor<C, R>, context: C): R = visitor.scalar(ScalarValueCase(this, context))
    override fun toString(): String = booleanValue.toString()
}

object NullValue : ScalarValue {
    override val nativeValue: Any? get() = null
    override val httpContentType: String = "text/plain"

    override fun displayableValue(): String = "null"
    override fun toStringLiteral(): String = "null"
    override fun displayableType(): String = "null"
    override fun exactMatchElseType(): Pattern = NullPattern
    override fun type(): Pattern = NullPattern
    override fun specificity(): Int = 1
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Any? = null
    override fun <C, R> accept(visitor: ValueVisitor<C, R>, context: C): R = visitor.scalar(ScalarValueCase(this, context))
    override fun toString(): String = "null"
}

/** The empty body or empty text. */
object EmptyString : ScalarValue {
    override val nativeValue: String get() = ""
    override val httpContentType: String = "text/plain"

    override fun displayableValue(): String = "\"\""
    override fun toStringLiteral(): String = ""
    override fun displayableType(): String = "empty string"
    override fun exactMatchElseType(): Pattern = EmptyStringPattern
    override fun type(): Pattern = EmptyStringPattern
    override fun specificity(): Int = 1
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Any = ""
    override fun toStringValue(): StringValue = StringValue("")
    override fun toString(): String = ""
}

data class BinaryValue(val byteArray: ByteArray = ByteArray(0)) : Value {
    override val httpContentType: String = "application/octet-stream"

    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String = Base64.getEncoder().encodeToString(byteArray)
    override fun displayableType(): String = "binary"
    override fun exactMatchElseType(): Pattern = ExactValuePattern(this)
    override fun type(): Pattern = BinaryPattern()
    override fun specificity(): Int = 1
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Any = byteArray

    override fun equals(other: Any?): Boolean = other is BinaryValue && byteArray.contentEquals(other.byteArray)
    override fun hashCode(): Int = byteArray.contentHashCode()
    override fun toString(): String = toStringLiteral()
}
