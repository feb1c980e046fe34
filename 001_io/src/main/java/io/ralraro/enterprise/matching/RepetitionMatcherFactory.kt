/*
 * Builds a RepetitionMatcher under the label "repeat" from a map value such as {"times": 3,
 * "value": "each"}. resolveValue rejects anything that is not a non-empty map holding at least one
 * known key. resolveMap then fills in defaults, checks types and parses the strategy name. So
 * {"value": "each"} yields a matcher at the given key with times 1 and strategy EACH, while
 * {"times": "3"} fails because the count is a string.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

private const val timesKey = "times"
private const val valueKey = "value"

internal class RepetitionMatcherFactory: MatcherFunction {
    override val label: String = "repeat"

    override fun resolveValue(key: BreadCrumb, value: Value, context: MatcherContext): ReturnValue<out Matcher> {
        val valueMap = value.asMap() ?: return HasFailure(message = "RepetitionMatcher can not be created from '${value.displayableValue()}'", breadCrumb = key)
        // An empty map, or one with neither key, gets the same failure as a non-map value.
        if (valueMap.isNotEmpty() && hasMatchingKeys(key, valueMap)) return resolveMap(key, valueMap, context)
        return HasFailure(message = "RepetitionMatcher can not be created from '${value.displayableValue()}'", breadCrumb = key)
    }

    override fun hasMatchingKeys(
        key: BreadCrumb,
        map: Map<String, Value>,
    ): Boolean {
        return timesKey in map || valueKey in map
    }

    override fun resolveMap(key: BreadCrumb, map: Map<String, Value>, context: MatcherContext): ReturnValue<out Matcher> {
        // A missing count defaults to 1, so the matcher only reaches its -1 no-repetition state
        // when -1 is given explicitly.
        val count = map.getOrDefault(timesKey, NumberValue(number = 1))
        if (count !is NumberValue) return HasFailure(message = "Expected key '$timesKey' to be a number", breadCrumb = key)
        val rawRepetitionType = map.getOrDefault(valueKey, StringValue(string = "any"))
        if (rawRepetitionType !is StringValue) return HasFailure(message = "Expected key '$valueKey' to be a string", breadCrumb = key)
        return when (val strategy = RepetitionStrategy.parse(rawRepetitionType.nativeValue)) {
            is HasValue -> HasValue(RepetitionMatcher(key, count.nativeValue.toInt(), strategy.value))
            is HasFailure, is HasException -> (strategy as ReturnFailure).cast()
        }
    }
}
