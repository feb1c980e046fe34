/*
 * A contract for one matcher source: resolveValue builds a matcher from a single value,
 * hasMatchingKeys tests whether a map fits, and resolveMap builds a matcher from that map.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

interface MatcherFunction {
    val label: String?
    fun resolveValue(
        key: BreadCrumb,
        value: Value,
        context: MatcherContext
    ): ReturnValue<out Matcher>

    fun hasMatchingKeys(
        key: BreadCrumb,
        map: Map<String, Value>,
    ): Boolean

    fun resolveMap(
        key: BreadCrumb,
        map: Map<String, Value>,
        context: MatcherContext
    ): ReturnValue<out Matcher>
}
