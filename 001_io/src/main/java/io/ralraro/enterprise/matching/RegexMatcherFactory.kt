/*
 * Builds a RegexMatcher from a map that holds a string under the "pattern" key; any other input
 * gives a HasFailure tagged with the key's breadcrumb.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class RegexMatcherFactory : MatcherFunction {
    override val label: String = "regex"

    override fun resolveValue(
        keyName: BreadCrumb,
        value: Value,
        context: MatcherContext
    ): ReturnValue<RegexMatcher> {
        // Any Value type is accepted as long as toMap gives a non-empty map with the pattern key;
        // anything else fails here.
        val map = value.toMap()
        return if (map != null && map.isNotEmpty() && hasMatchingKeys(keyName, map)) {
            resolveMap(keyName, map, context)
        } else HasFailure(
            "Cannot create RegexMatcher from value '${value.displayableValue()}",
            keyName.value
        )
    }

    override fun hasMatchingKeys(keyName: BreadCrumb, map: Map<String, Value>): Boolean {
        return PATTERN_KEY in map
    }

    override fun resolveMap(
        keyName: BreadCrumb,
        map: Map<String, Value>,
        context: MatcherContext
    ): ReturnValue<RegexMatcher> {
        // A value that is not a string returns a failure from inside the let, while a missing key
        // falls through to the elvis failure below.
        val pattern = map[PATTERN_KEY]?.let {
            if (it is StringValue) it.nativeValue else return HasFailure(
                "Expected key '$PATTERN_KEY' to be a string",
                keyName.value
            )
        } ?: return HasFailure(
            "Expected key '$PATTERN_KEY' to be present",
            keyName.value
        )

        return HasValue(RegexMatcher(
            path = keyName,
            regex = pattern
        ))
    }
}
