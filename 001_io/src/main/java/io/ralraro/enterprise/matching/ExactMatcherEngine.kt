/*
 * Connects the matcher registry to the MatcherEngine interface. Scalar patterns come from
 * Matcher.REGISTRY, value resolution goes through PatternResolver, and both response-matching
 * overloads go through matchValues. matchValues collects matchers for the expected value and wraps
 * them in a CompositeMatcher rooted at an empty path. It then runs them over the actual value and
 * maps the outcome to a Result.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.jsonoperator.value.ValueOperator
import io.ralraro.core.matchers.MatcherEngine
import io.ralraro.core.matchers.MatcherResolutionMode
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

internal class ExactMatcherEngine : MatcherEngine {
    override fun resolveValue(
        value: Value,
        pattern: Pattern,
        resolver: Resolver,
        data: JSONObjectValue,
        resolutionMode: MatcherResolutionMode,
    ): ReturnValue<Value> = PatternResolver(resolutionMode, resolver).resolve(pattern, value, data)

    override fun patternFrom(
        value: ScalarValue,
        originalPattern: Pattern,
        resolver: Resolver,
    ): Pattern = Matcher.REGISTRY.resolveScalar(value, originalPattern, resolver)

    /**
     * A null from matchValues, meaning nothing to check, counts as success here; this overload
     * matches against an empty data object.
     */
    override fun matchResponseValue(
        expectedValue: Value,
        actualValue: Value,
        resolver: Resolver,
    ): Result = matchValues(expectedValue = expectedValue, actualValue = actualValue, resolver = resolver) ?: Result.Success()

    override fun matchResponseValue(
        expectedValue: Value,
        actualValue: Value,
        resolver: Resolver,
        data: JSONObjectValue,
    ): Result = matchValues(expectedValue = expectedValue, actualValue = actualValue, resolver = resolver, data = data) ?: Result.Success()

    fun matchValues(
        expectedValue: Value,
        actualValue: Value,
        resolver: Resolver,
        data: JSONObjectValue = JSONObjectValue(),
    ): Result? {
        // A failed collection is unwrapped by unwrapOrContractException rather than returned as a
        // Result.
        val matchers = Matcher.REGISTRY.collectMatches(expectedValue, resolver).unwrapOrContractException()
        // Null keeps "no matchers" distinct from a real success so each caller picks its own
        // default.
        if (matchers.isEmpty()) return null

        val matcher = CompositeMatcher(BreadCrumb.from(), matchers = matchers)
        val operator = ValueOperator.from(actualValue)
        // Failure paths are reported under the response body prefix.
        val responseBody = BreadCrumb.RESPONSE + BreadCrumb.BODY
        // A Collecting outcome is not handled and throws NotImplementedError.
        return when (val result = matcher.resolveChildren(MatcherContext(resolver = resolver, matchOperator = operator, data = data, diagnosticPathPrefix = responseBody))) {
            is MatchResult.MatchSuccess -> Result.Success()
            is MatchResult.MatchFailure -> result.toResult()
            is MatchResult.Collecting -> throw NotImplementedError("Exhausted matching is not supported yet.")
        }
    }
}
