// Stand-in for the missing shared library: io.ralraro.core.NoBodyPattern, NoBodyValue (written from their callers).
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** The body of a message that has none. */
object NoBodyValue : Value {
    override val httpContentType: String = "text/plain"
    override fun displayableValue(): String = ""
    override fun toStringLiteral(): String = ""
    override fun displayableType(): String = "no body"
    override fun exactMatchElseType(): Pattern = NoBodyPattern
    override fun type(): Pattern = NoBodyPattern
    override fun specificity(): Int = 0
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Any? = null
    override fun toString(): String = ""
}

/** Matches only an absent (or empty) body. */
object NoBodyPattern : Pattern {
    override val typeAlias: String? = null
    override val typeName: String = "no-body"
    override val pattern: Any = "(no-body)"

    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        sampleData == null || sampleData is NoBodyValue || sampleData is EmptyString -> Result.Success()
        sampleData is StringValue && sampleData.string.isEmpty() -> Result.Success()
        else -> Result.Failure(resolver.mismatchMessages.mismatchMessage("no body", sampleData.displayableValue()))
    }

    override fun generate(resolver: Resolver): Value = NoBodyValue
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()

    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isEmpty()) NoBodyValue else throw ContractException("Expected no body, but found \"$value\"")

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        if (otherPattern is NoBodyPattern) Result.Success()
        else Result.Failure(thisResolver.mismatchMessages.mismatchMessage("no body", otherPattern.typeName))

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
}
