/*
 * Wraps a GraphQL field's pattern together with its argument definitions and an optional GraphQL
 * type. Matching, generation, parsing and compatibility checks are all forwarded to innerPattern,
 * so the field behaves like its value pattern there and ignores its arguments. Only the Row-based
 * newBasedOn works on the arguments: it pairs each variation of the inner pattern with each
 * distinct argument map built from the row. The visitor and DeferredPattern2 hooks expose
 * innerPattern as the delegate and rebuild through copy, so a rewritten field keeps its arguments
 * and graphQLType.
 */
package io.ralraro.graphql.field

import graphql.language.Type
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.fold.DelegatedPatternCase
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.pattern.forEachKeyCombinationIn
import io.ralraro.core.value.Value
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2
import io.ralraro.graphql.response.isNullable
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * Argument keys may end in "?" to mark an optional argument; newBasedOn recomputes that marker and
 * strips it again before storing arguments.
 */
data class GraphQLFieldPattern(
    val innerPattern: Pattern,
    val arguments: Map<String, GraphQLArgumentWithDefaultValue>,
    val graphQLType: Type<*>? = null,
) : Pattern, DeferredPattern2 {
    fun innerPattern() = innerPattern

    /**
     * The visitor gets innerPattern as the delegated child plus a rebuild function, so a
     * transformed child comes back inside a copy that keeps arguments and graphQLType; the cast
     * assumes the visitor hands back a Pattern for the Pattern::class.java slot.
     */
    override fun <C, R> accept(
        visitor: PatternVisitor<C, R>,
        context: C,
    ): R = visitor.delegated(
        DelegatedPatternCase(
            this,
            context,
            innerPattern(),
            Pattern::class.java,
        ) { given -> rewrap(given as Pattern) },
    )

    private fun rewrap(pattern: Pattern): GraphQLFieldPattern = copy(innerPattern = pattern)

    fun withPattern(p: Pattern): GraphQLFieldPattern = copy(innerPattern = p)

    override fun generate(resolver: Resolver): Value {
        return innerPattern.generate(resolver)
    }

    /**
     * Uses an empty Row and drops the ReturnValue wrappers, keeping only the patterns.
     */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return newBasedOn(Row(), resolver).map(Companion::unwrapValue)
    }

    override fun newBasedOn(
        row: Row,
        resolver: Resolver,
    ): Sequence<ReturnValue<Pattern>> {
        val innerPatterns = innerPattern().newBasedOn(row, resolver)

        // A nullable argument without a default value is optional, so its key is marked with "?"
        val mandatoryArgumentNames =
            arguments.entries
                .associate { (key, arg) ->
                    val cleaned = key.removeSuffix("?")
                    // Worked cases: a nullable "limit" with no default value becomes "limit?"; a
                    // nullable "limit" with default 10 stays "limit"; a non-nullable key given as
                    // "id?" is stripped back to "id", so the incoming suffix never decides
                    // optionality.
                    val isMandatory = !(isNullable(arg.pattern) && arg.value == null)
                    val normalizedKey = if (isMandatory) cleaned else "$cleaned?"
                    normalizedKey to arg
                }

        // Each argument map yielded here has gone through stripOptionalKeys, so the stored
        // arguments never keep the "?" marker added above.
        val mandatoryArgumentSets = forEachKeyCombinationIn(mandatoryArgumentNames, row, Companion::stripOptionalKeys)

        return sequence {
            for (innerPattern in innerPatterns) {
                // distinct() drops duplicate argument maps so the same field variant is not
                // yielded twice; with 2 inner variations and 3 distinct maps the sequence yields 6
                // patterns, grouped by inner variation.
                for (mandatoryArguments in mandatoryArgumentSets.distinct()) {
                    val value =
                        mandatoryArguments.ifValue {
                            copy(innerPattern = innerPattern.value, arguments = it)
                        }
                    yield(HasValue(value.value))
                }
            }
        }
    }

    /**
     * Negative patterns come straight from the inner pattern, so they are not wrapped in
     * GraphQLFieldPattern and carry no arguments.
     */
    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration,
    ): Sequence<ReturnValue<Pattern>> {
        return innerPattern.negativeBasedOn(row, resolver, config)
    }

    /**
     * Matching looks only at the value pattern; arguments and graphQLType take no part.
     */
    override fun matches(
        sampleData: Value?,
        resolver: Resolver,
    ): Result {
        return innerPattern.matches(sampleData, resolver)
    }

    override fun matches(
        sampleData: List<Value>,
        resolver: Resolver,
    ): ConsumeResult<Value, Value> {
        return innerPattern.matches(sampleData, resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return innerPattern.generateWithAll(resolver)
    }

    override fun parse(
        value: String,
        resolver: Resolver,
    ): Value {
        return innerPattern.parse(value, resolver)
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return innerPattern.patternSet(resolver)
    }

    override fun parseToType(
        valueString: String,
        resolver: Resolver,
    ): Pattern {
        return innerPattern.parseToType(valueString, resolver)
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>,
    ): Result {
        // When the other side is also a GraphQLFieldPattern its inner pattern is compared, so two
        // fields are compared value pattern to value pattern; the list form and fitsWithin below
        // pass the other patterns through unchanged.
        return innerPattern.encompasses((otherPattern as? GraphQLFieldPattern)?.innerPattern ?: otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>,
    ): ConsumeResult<Pattern, Pattern> {
        return innerPattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>,
    ): Result {
        return innerPattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun listOf(
        valueList: List<Value>,
        resolver: Resolver,
    ): Value {
        return innerPattern.listOf(valueList, resolver)
    }

    /**
     * Returns the inner pattern's nullable form, so the result is no longer a GraphQLFieldPattern
     * and the arguments are lost.
     */
    override fun toNullable(defaultValue: String?): Pattern {
        return innerPattern.toNullable(defaultValue)
    }

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?,
    ): ReturnValue<Value> {
        return innerPattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver,
    ): ReturnValue<Map<String, Pattern>> {
        return innerPattern.getTemplateTypes(key, value, resolver)
    }

    override val typeName: String
        get() = innerPattern.typeName

    override fun fillInTheBlanks(
        value: Value,
        resolver: Resolver,
        removeExtraKeys: Boolean,
    ): ReturnValue<Value> {
        return innerPattern.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?,
    ): Pattern {
        return innerPattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override val typeAlias: String?
        get() = innerPattern.typeAlias

    override fun eliminateOptionalKey(
        value: Value,
        resolver: Resolver,
    ): Value {
        return innerPattern.eliminateOptionalKey(value, resolver)
    }

    override fun fixValue(
        value: Value,
        resolver: Resolver,
    ): Value {
        return innerPattern.fixValue(value, resolver)
    }

    override fun patternFrom(
        value: Value,
        resolver: Resolver,
        parseValueToType: (Value) -> Pattern,
    ): Pattern {
        return innerPattern.patternFrom(value, resolver, parseValueToType)
    }

    /**
     * Exposes the inner pattern rather than this wrapper.
     */
    override val pattern: Any
        get() = innerPattern

    companion object {
        /**
         * Method-reference helper for the Row-less newBasedOn.
         */
        private fun unwrapValue(value: ReturnValue<Pattern>): Pattern = value.value

        /**
         * Yields exactly one map, with every key's trailing "?" removed and the argument values
         * kept.
         */
        private fun stripOptionalKeys(map: Map<String, GraphQLArgumentWithDefaultValue>): Sequence<ReturnValue<Map<String, GraphQLArgumentWithDefaultValue>>> =
            sequenceOf(HasValue(map.mapKeys { (key, _) -> key.removeSuffix("?") }))
    }

    override fun delegate(): Pattern = innerPattern()

    /**
     * Always reports itself as deferred, so callers can reach the value pattern through
     * delegate().
     */
    override fun isDeferred(): Boolean = true

    /**
     * Rebuilds through copy, so the new delegate keeps this field's arguments and graphQLType.
     */
    override fun withDelegate(delegate: Pattern): DeferredPattern2 = this.withPattern(delegate)
}
