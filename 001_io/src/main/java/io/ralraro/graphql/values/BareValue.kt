/*
 * Represents an unquoted GraphQL enum value by wrapping a StringValue. The exact-match pattern and
 * the displayed type name are its own. Every other member forwards to the wrapped string, so
 * conversions, patterns, templates and the content type all behave as that string's do. Equality
 * comes from the data class and compares the wrapped strings.
 */
package io.ralraro.graphql.values

import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.fold.ValueVisitor

data class BareValue(val string: StringValue): Value {
    override fun displayableValue(): String = string.toStringLiteral()

    /**
     * Builds the exact pattern around the wrapper itself rather than the inner StringValue, so the
     * pattern holds a BareValue.
     */
    override fun exactMatchElseType(): Pattern {
        return ExactValuePattern(this)
    }

    /**
     * Only the label in messages says enum value; type() and deepPattern() still report the
     * string's patterns.
     */
    override fun displayableType(): String {
        return "enum value"
    }

    /**
     * Visitors are handed the wrapped string, so a fold cannot tell a bare value from an ordinary
     * StringValue.
     */
    override fun <C : Any?, R : Any?> accept(visitor: ValueVisitor<C, R>, context: C): R {
        return string.accept(visitor, context)
    }

    override fun valueErrorSnippet(): String {
        return string.valueErrorSnippet()
    }

    override fun toStringLiteral(): String {
        return string.toStringLiteral()
    }

    override fun toStringValue(): StringValue {
        return string.toStringValue()
    }

    override fun toUnformattedString(): String {
        return string.toUnformattedString()
    }

    override fun toNativeValue(): Any? {
        return string.toNativeValue()
    }

    override fun type(): Pattern {
        return string.type()
    }

    override fun deepPattern(): Pattern {
        return string.deepPattern()
    }

    override fun listOf(valueList: List<Value>): Value {
        return string.listOf(valueList)
    }

    override fun hasSupportedTemplate(): Boolean {
        return string.hasSupportedTemplate()
    }

    override fun hasMatcherTemplate(): Boolean {
        return string.hasMatcherTemplate()
    }

    override fun hasPatternTemplate(): Boolean {
        return string.hasPatternTemplate()
    }

    override fun generality(): Int {
        return string.generality()
    }

    override fun specificity(): Int {
        return string.specificity()
    }

    override fun adjustValueForXMLContentType(): Value {
        return string.adjustValueForXMLContentType()
    }

    override fun replace(oldString: String, newString: String): Value {
        return string.replace(oldString, newString)
    }

    override val httpContentType: String
        get() = string.httpContentType
}
