// Stand-in for the missing shared library: io.ralraro.core.matchers.MatcherEngine, MatcherResolutionMode
// (written from its callers).
package io.ralraro.core.matchers

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

/** When matchers in an example are resolved: while examples load, or while a request/response is matched. */
enum class MatcherResolutionMode {
    LOAD_TIME,
    RUNTIME,
}

/** Matchers written inside example values ("$match(...)" and the like): resolving them, and matching values against them. */
interface MatcherEngine {
    fun resolveValue(
        value: Value,
        pattern: Pattern,
        resolver: Resolver,
        data: JSONObjectValue,
        resolutionMode: MatcherResolutionMode,
    ): ReturnValue<Value>

    fun patternFrom(value: ScalarValue, originalPattern: Pattern, resolver: Resolver): Pattern

    fun matchResponseValue(expectedValue: Value, actualValue: Value, resolver: Resolver): Result

    fun matchResponseValue(expectedValue: Value, actualValue: Value, resolver: Resolver, data: JSONObjectValue): Result
}
