/*
 * Builds a CompositeMatcher from the value under the "match" label. The value must convert to a
 * map, whose entries go to Matcher.REGISTRY.resolveMap, and the resulting matcher list is wrapped
 * with the key as its path. Building from properties is refused: hasMatchingKeys reports false and
 * resolveMap always fails.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

class CompositeMatcherParser : MatcherFunction {
    override val label: String = "match"

    override fun resolveValue(key: BreadCrumb, value: Value, ctx: MatcherContext): ReturnValue<CompositeMatcher> {
        // A value that is not map-shaped fails at once, reporting the key's value as the location.
        val obj = ValueMaps.asMap(value) ?: return HasFailure(
            "Cannot create CompositeMatcher from value '${value.displayableValue()}",
            key.value
        )

        val result = Matcher.REGISTRY.resolveMap(key, obj, ctx)

        // Registry failures and exceptions are passed on through cast rather than rebuilt, so
        // their original messages survive.
        return when (result) {
            is HasValue -> HasValue(CompositeMatcher(path = key, matchers = result.value))
            is HasFailure -> result.cast<CompositeMatcher>()
            is HasException -> result.cast<CompositeMatcher>()
        }
    }

    override fun hasMatchingKeys(key: BreadCrumb, properties: Map<String, Value>) = false

    override fun resolveMap(
        key: BreadCrumb,
        value: Map<String, Value>,
        ctx: MatcherContext
    ): ReturnValue<CompositeMatcher> {
        return HasFailure("CompositeMatcher cannot be parsed from properties", key.value)
    }
}
