package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * A repetition strategy: atLeast tells whether the values already recorded at a key reach a
 * count, and evaluate records the current value for the run.
 */
interface StrategySupport {
    fun atLeast(key: BreadCrumb, value: Value, context: MatcherContext, count: Int): ReturnValue<Boolean>

    fun evaluate(key: BreadCrumb, value: Value, context: MatcherContext): ReturnValue<MatcherContext>

    // The values recorded at this key by earlier matches that were used, oldest first.
    fun resolveList(key: BreadCrumb, context: MatcherContext): ReturnValue<JSONArrayValue> =
        HasValue(JSONArrayValue(context.getExhaustionValues().list.mapNotNull { run ->
            (run as? JSONObjectValue)?.jsonObject?.get(key.value)
        }))

    // The value is already staged in the run data of the context; nothing else changes.
    fun resolveValue(key: BreadCrumb, value: Value, context: MatcherContext): ReturnValue<MatcherContext> =
        HasValue(context)
}
