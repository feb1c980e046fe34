package io.ralraro.enterprise.matching

import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

/**
 * resolveValue handles one key and value; resolveMap handles a whole map, for which
 * hasMatchingKeys reports whether its keys match.
 */
interface MatcherFunction {
    val label: String?
    fun resolveValue(
        key: String,
        value: Value,
        context: MatcherContext
    ): ReturnValue<out Matcher>

    fun hasMatchingKeys(
        key: String,
        map: Map<String, Value>,
    ): Boolean

    fun resolveMap(
        key: String,
        map: Map<String, Value>,
        context: MatcherContext
    ): ReturnValue<out Matcher>
}
