/*
 * Gives a Pattern that can only be built in VALIDATE execution mode. Matching one sample value
 * never inspects the value and gives a partial failure. List matching, generation, parsing,
 * compatibility checks and every other Pattern operation are forwarded unchanged to the
 * AnythingPattern object. Only typeName and pattern carry this class's own identity; typeAlias is
 * taken from AnythingPattern.
 */
package io.ralraro.async.internal.messages

import io.ralraro.async.ExecutionMode
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.value.Value

// Stand-in for an Avro pattern in validate mode: matching always yields a partial failure,
// everything else is delegated to AnythingPattern.
class AnythingAvroPattern(
    val mode: ExecutionMode
) : Pattern {
    /**
     * This refers to the AnythingPattern object itself, not a new instance, so every
     * AnythingAvroPattern forwards its calls to the same target.
     */
    private val anythingPattern = AnythingPattern

    init {
        // require throws IllegalArgumentException for any other mode, so construction fails rather
        // than producing a pattern whose matching is skipped outside validation.
        require(mode == ExecutionMode.VALIDATE) {
            "AnythingAvroPattern should only be used in ${ExecutionMode.VALIDATE} execution mode."
        }
    }

    /**
     * This name differs from the delegate's, so reports and type names show this pattern as
     * anything-avro rather than as a plain anything pattern.
     */
    override val typeName: String
        get() = "anything-avro"

    override val typeAlias: String?
        get() = anythingPattern.typeAlias

    override val pattern: Any
        get() = "(anything-avro)"

    /**
     * The result does not depend on sampleData or resolver: every value, null included, gets the
     * same Failure, flagged with isPartial = true.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return Result.Failure("Skipping this examples during validation as the Avro scheme is not accessible during validation.", isPartial = true)
    }

    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R {
        return anythingPattern.accept(visitor, context)
    }

    /**
     * The list-consuming form is not overridden to fail, so values consumed from a list are judged
     * exactly as AnythingPattern judges them.
     */
    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return anythingPattern.matches(sampleData, resolver)
    }

    override fun generate(resolver: Resolver): Value {
        return anythingPattern.generate(resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return anythingPattern.generateWithAll(resolver)
    }

    /**
     * Examples and variants derived from a row come entirely from AnythingPattern; nothing from
     * this class is carried into the patterns it yields.
     */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        return anythingPattern.newBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return anythingPattern.newBasedOn(resolver)
    }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> {
        return anythingPattern.negativeBasedOn(row, resolver, config)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return anythingPattern.parse(value, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return anythingPattern.patternSet(resolver)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return anythingPattern.parseToType(valueString, resolver)
    }

    /**
     * Compatibility is decided as for AnythingPattern, so this class's typeName and its failing
     * single-value match play no part in encompasses or fitsWithin.
     */
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        return anythingPattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun encompasses(others: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, lengthError: String, typeStack: Set<PairOfTypes>): ConsumeResult<Pattern, Pattern> {
        return anythingPattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fitsWithin(otherPatterns: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        return anythingPattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return anythingPattern.listOf(valueList, resolver)
    }

    /**
     * The nullable form is whatever AnythingPattern.toNullable returns, not built from this
     * object.
     */
    override fun toNullable(defaultValue: String?): Pattern {
        return anythingPattern.toNullable(defaultValue)
    }

    override fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String?): ReturnValue<Value> {
        return anythingPattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return anythingPattern.getTemplateTypes(key, value, resolver)
    }

    override fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean): ReturnValue<Value> {
        return anythingPattern.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    override fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String?): Pattern {
        return anythingPattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return anythingPattern.eliminateOptionalKey(value, resolver)
    }

    override fun fixValue(value: Value, resolver: Resolver): Value {
        return anythingPattern.fixValue(value, resolver)
    }

    override fun patternFrom(value: Value, resolver: Resolver, parseValueToType: (Value) -> Pattern): Pattern {
        return anythingPattern.patternFrom(value, resolver, parseValueToType)
    }
}
