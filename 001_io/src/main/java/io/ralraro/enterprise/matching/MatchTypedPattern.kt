/*
 * Resolves a matcher value into an EqualityMatcher tied to a comparison type fixed at
 * construction. A value is read as an options map only when it is a non-empty map whose matchType
 * resolves to that type and that has an exact key. Otherwise the whole value becomes the expected
 * value under the constructor's type.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

abstract class MatchTypedPattern(private val matchType: ComparisonType) : MatcherFunction {
    override fun resolveValue(path: BreadCrumb, value: Value, context: MatcherContext): ReturnValue<EqualityMatcher> {
        // A non-null reference check result wins over both the map and plain-value paths.
        return ExactValueReferences.checkReference(value, path.value) ?: ValueMaps.asMap(value)
            ?.takeIf { it.isNotEmpty() && hasMatchingKeys(path, it) }
            ?.let { map -> resolveMap(path, map, context) }
            ?: HasValue(EqualityMatcher(path, value, matchType))
    }

    override fun hasMatchingKeys(path: BreadCrumb, map: Map<String, Value>): Boolean {
        // A missing matchType defaults to eq, and one that fails to parse falls back to EQUALS
        // instead of failing here.
        val actualMatchType = map.getOrDefault("matchType", StringValue("eq"))
            .let { ComparisonType.parse(it.toStringLiteral()).withDefault(ComparisonType.EQUALS) { parsed -> parsed } }
        if (actualMatchType != matchType) {
            return false
        }
        return map.containsKey("exact")
    }

    override fun resolveMap(path: BreadCrumb, map: Map<String, Value>, context: MatcherContext): ReturnValue<EqualityMatcher> {
        val exact = map["exact"] ?: return HasFailure("Expected key 'exact' to be present", path)
        return ExactValueReferences.checkReference(exact, path.value) ?: run {
            when (val matchTypeString = map.getOrDefault("matchType", StringValue("eq"))) {
                is StringValue -> when (val parsed = ComparisonType.parse(matchTypeString.nativeValue)) {
                    is HasValue -> HasValue(EqualityMatcher(path, exact, parsed.value))
                    is HasFailure, is HasException -> (parsed as ReturnFailure).cast<EqualityMatcher>()
                }
                else -> HasFailure("Expected key 'matchType' to be eq or neq", path)
            }
        }
    }
}
