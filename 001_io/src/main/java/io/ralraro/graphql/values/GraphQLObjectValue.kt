/*
 * Renders a JSON object in GraphQL input-object syntax: keys are unquoted, and string values are
 * quoted and escaped. Everything else about the Value is delegated to the wrapped JSONObjectValue.
 * toStringLiteral walks the entries and hands each value to formatValue, which recurses through
 * arrays and nested objects. Values under a key listed in rawValueKeys skip that formatting and
 * use their own literal.
 */
package io.ralraro.graphql.values

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.fold.ValueVisitor

/**
 * Wraps a JSONObjectValue and formats strings as double-quoted for GraphQL
 */
class GraphQLObjectValue(val objectValue: JSONObjectValue, val rawValueKeys: Set<String>) : Value {
    override fun displayableValue(): String = toStringLiteral()

    /**
     * With rawValueKeys = {status} and the string entries status=ACTIVE and name=Bob, the result
     * is { status: ACTIVE, name: "Bob" }. An empty object gives "{  }" with two spaces.
     */
    override fun toStringLiteral(): String =
        objectValue.jsonObject.entries
            .joinToString(
                separator = ", ",
                prefix = "{ ",
                postfix = " }"
            ) { (key, value) -> when (key) {
                in rawValueKeys -> "$key: ${value.toStringLiteral()}"
                else -> "$key: ${formatValue(value)}"
            }}

    /**
     * Visitors, conversions and patterns from here on see the plain JSON object; only the
     * displayed and literal forms use GraphQL syntax.
     */
    override fun <C : Any?, R : Any?> accept(visitor: ValueVisitor<C, R>, context: C): R = objectValue.accept(visitor, context)

    override fun valueErrorSnippet(): String = objectValue.valueErrorSnippet()

    override fun toStringValue(): StringValue = objectValue.toStringValue()

    override fun toUnformattedString(): String = objectValue.toUnformattedString()

    override fun toNativeValue(): Any? = objectValue.toNativeValue()

    override fun displayableType(): String = objectValue.displayableType()

    override fun exactMatchElseType(): Pattern = objectValue.exactMatchElseType()

    override fun type(): Pattern = objectValue.type()

    override fun deepPattern(): Pattern = objectValue.deepPattern()

    override fun listOf(valueList: List<Value>): Value = objectValue.listOf(valueList)

    override fun hasSupportedTemplate(): Boolean = objectValue.hasSupportedTemplate()

    override fun hasMatcherTemplate(): Boolean = objectValue.hasMatcherTemplate()

    override fun hasPatternTemplate(): Boolean = objectValue.hasPatternTemplate()

    override fun generality(): Int = objectValue.generality()

    override fun specificity(): Int = objectValue.specificity()

    override fun adjustValueForXMLContentType(): Value = objectValue.adjustValueForXMLContentType()

    override fun replace(oldString: String, newString: String): Value = objectValue.replace(oldString, newString)

    override val httpContentType: String
        get() = objectValue.httpContentType

    /**
     * Backslashes are doubled before quotes are escaped. In the reverse order, the backslash added
     * before each quote would be doubled as well. So a"b\c becomes "a\"b\\c".
     */
    fun formatValue(v: Value): String =
        when (v) {
            is StringValue -> "\"${v.toStringLiteral().replace("\\", "\\\\").replace("\"", "\\\"")}\""
            is JSONArrayValue -> v.list.joinToString(prefix = "[", postfix = "]", separator = ", ") { formatValue(it) }
            is JSONObjectValue -> GraphQLObjectValue(v, rawValueKeys).toStringLiteral()
            is NullValue -> "null"
            else -> v.toStringLiteral()
        }
}
