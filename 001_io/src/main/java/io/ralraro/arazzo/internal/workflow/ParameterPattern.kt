/*
 * Attaches a parameter name to a pattern and leaves all pattern behaviour to the wrapped delegate.
 * Every Pattern member forwards unchanged to delegate, so matching, generation, parsing and
 * compatibility checks give the same results as the delegate alone. The name is the only thing
 * added. The DeferredPattern2 side exposes the delegate and lets it be replaced through
 * withDelegate, which keeps the name. The companion builds instances from OpenAPI security
 * schemes, choosing the parameter name and a string pattern for the credential.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.value.Value
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2

/**
 * Only this wrapper carries the name, and none of the forwarded members read it, so it affects
 * equality and copying but never matching or generation.
 */
data class ParameterPattern(
    val name: String,
    val delegate: Pattern
): Pattern, DeferredPattern2 {
    override fun delegate(): Pattern = delegate

    /**
     * Uses the data-class copy, so the name is kept and only the inner pattern changes; a wrapper
     * named Authorization stays named Authorization after the swap.
     */
    override fun withDelegate(delegate: Pattern): ParameterPattern = copy(delegate = delegate)

    /**
     * Visitors receive the delegate directly and never see this wrapper or its name.
     */
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = delegate.accept(visitor, context)

    override fun matches(sampleData: Value?, resolver: Resolver): Result = delegate.matches(sampleData, resolver)

    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> = delegate.matches(sampleData, resolver)

    override fun generate(resolver: Resolver): Value = delegate.generate(resolver)

    override fun generateWithAll(resolver: Resolver): Value = delegate.generateWithAll(resolver)

    override fun newBasedOn(
        row: Row,
        resolver: Resolver
    ): Sequence<ReturnValue<Pattern>> = delegate.newBasedOn(row, resolver)

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = delegate.newBasedOn(resolver)

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> = delegate.negativeBasedOn(row, resolver, config)

    override fun parse(
        value: String,
        resolver: Resolver
    ): Value = delegate.parse(value, resolver)

    override fun patternSet(resolver: Resolver): List<Pattern> = delegate.patternSet(resolver)

    override fun parseToType(
        valueString: String,
        resolver: Resolver
    ): Pattern = delegate.parseToType(valueString, resolver)

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = delegate.encompasses(otherPattern, thisResolver, otherResolver, typeStack)

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> = delegate.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = delegate.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)

    override fun listOf(
        valueList: List<Value>,
        resolver: Resolver
    ): Value = delegate.listOf(valueList, resolver)

    /**
     * Returns the delegate's nullable form unwrapped, so the result is not a ParameterPattern and
     * no longer carries the name.
     */
    override fun toNullable(defaultValue: String?): Pattern = delegate.toNullable(defaultValue)

    /**
     * Follows the same forwarding as the methods: pattern, typeAlias and typeName all report the
     * delegate's values.
     */
    override val pattern: Any
        get() = delegate.pattern

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> = delegate.resolveSubstitutions(substitution, value, resolver, key)

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver
    ): ReturnValue<Map<String, Pattern>> = delegate.getTemplateTypes(key, value, resolver)

    override fun fillInTheBlanks(
        value: Value,
        resolver: Resolver,
        removeExtraKeys: Boolean
    ): ReturnValue<Value> = delegate.fillInTheBlanks(value, resolver, removeExtraKeys)

    override val typeAlias: String?
        get() = delegate.typeAlias

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern = delegate.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)

    override val typeName: String
        get() = delegate.typeName

    override fun eliminateOptionalKey(
        value: Value,
        resolver: Resolver
    ): Value = delegate.eliminateOptionalKey(value, resolver)

    override fun fixValue(
        value: Value,
        resolver: Resolver
    ): Value = delegate.fixValue(value, resolver)

    override fun patternFrom(
        value: Value,
        resolver: Resolver,
        parseValueToType: (Value) -> Pattern
    ): Pattern = delegate.patternFrom(value, resolver, parseValueToType)

    companion object {
        /** Builds the parameter that carries the credentials of the given security scheme. */
        fun fromSecurityScheme(scheme: OpenAPISecurityScheme): ParameterPattern {
            // Bearer and Basic schemes both get the name Authorization. Their regexes require the
            // scheme word, one space and at least one token character from the listed set, with
            // optional trailing '=' padding, so 'Bearer abc.def' matches but 'Bearer ' with
            // nothing after it does not. API key schemes take the name declared on the scheme and
            // accept any string. Header and query placement give identical results because the
            // location is not kept. Any other scheme subtype throws IllegalArgumentException.
            val (name, pattern) = when(scheme) {
                is BearerSecurityScheme -> "Authorization" to StringPattern(regex = "^Bearer [A-Za-z0-9\\-._~+/]+=*$")
                is BasicAuthSecurityScheme -> "Authorization" to StringPattern(regex = "^Basic [A-Za-z0-9\\-._~+/]+=*$")
                is APIKeyInHeaderSecurityScheme -> scheme.name to StringPattern()
                is APIKeyInQueryParamSecurityScheme -> scheme.name to StringPattern()
                else -> throw IllegalArgumentException("Unsupported security scheme: $scheme")
            }

            return ParameterPattern(name, pattern)
        }
    }
}
