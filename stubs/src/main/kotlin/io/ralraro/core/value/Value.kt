// Stand-in for the missing shared library: io.ralraro.core.value.Value, ScalarValue, XMLValue, JSONComposite,
// TypeDeclaration, emptyString, mergeWith, toBigDecimal, toXMLNode (written from their callers).
package io.ralraro.core.value

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.fold.OpaqueValueCase
import io.ralraro.core.value.fold.ValueVisitor
import java.math.BigDecimal

/** A value read from a request, a response, an example or a message. */
interface Value {
    val httpContentType: String

    fun displayableValue(): String
    fun toStringLiteral(): String
    fun displayableType(): String
    fun exactMatchElseType(): Pattern
    fun type(): Pattern
    fun specificity(): Int
    fun listOf(valueList: List<Value>): Value

    fun <C, R> accept(visitor: ValueVisitor<C, R>, context: C = visitor.rootContext): R =
        visitor.opaque(OpaqueValueCase(this, context))

    fun valueErrorSnippet(): String = "${displayableType()}: ${displayableValue()}"
    fun toStringValue(): StringValue = StringValue(toStringLiteral())
    fun toUnformattedString(): String = toStringLiteral()
    fun toNativeValue(): Any? = toStringLiteral()
    fun deepPattern(): Pattern = exactMatchElseType()
    fun hasSupportedTemplate(): Boolean = hasPatternTemplate() || hasMatcherTemplate()
    fun hasMatcherTemplate(): Boolean = false
    fun hasPatternTemplate(): Boolean = false
    fun generality(): Int = 0
    fun adjustValueForXMLContentType(): Value = this
    fun replace(oldString: String, newString: String): Value = this
}

/** A single value: string, number, boolean or null. */
interface ScalarValue : Value {
    val nativeValue: Any?
}

/** A node of an XML document: an element (XMLNode), text (StringValue) or CDATA (CDATAValue). */
interface XMLValue : Value

/** A JSON object or array. */
interface JSONComposite : Value

/** A type declared for a value, with the named types it needs. */
data class TypeDeclaration(val typeValue: String, val types: Map<String, Pattern> = emptyMap())

val emptyString: Value = EmptyString

/** Object keys of the other value win; any other pair gives the other value. */
fun Value.mergeWith(other: Value): Value =
    if (this is JSONObjectValue && other is JSONObjectValue) {
        JSONObjectValue(
            (jsonObject.keys + other.jsonObject.keys).associateWith { key ->
                val mine = jsonObject[key]
                val theirs = other.jsonObject[key]
                when {
                    mine != null && theirs != null -> mine.mergeWith(theirs)
                    else -> theirs ?: mine!!
                }
            }
        )
    } else other

fun Number.toBigDecimal(): BigDecimal = when (this) {
    is BigDecimal -> this
    is Int, is Long, is Short, is Byte -> BigDecimal.valueOf(this.toLong())
    is java.math.BigInteger -> BigDecimal(this)
    else -> BigDecimal(this.toString())
}

@JvmName("toXMLNodeOf")
fun String.toXMLNode(): XMLNode = XMLNode.parse(this)

fun toXMLNode(xml: String): XMLNode = XMLNode.parse(xml)
