/*
 * Two ways of counting and resolving repeated list entries. ANY counts every element of the list
 * at the key and resolves a wildcard there. EACH counts only elements equal to the given value and
 * resolves that value. For the list [a, b, a] with value a and count 2, ANY sees 3 and EACH sees
 * 2, so both pass; with count 3 only ANY passes. Both insert the chosen value into the context at
 * the key before resolving it.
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

enum class RepetitionStrategy(val label: String) : StrategySupport {
    ANY("any") {
        // Shared wildcard string resolved in place of the real value.
        private val wildcardValue = StringValue("*")

        override fun atLeast(key: BreadCrumb, value: Value, context: MatcherContext, count: Int): ReturnValue<Boolean> {
            return when (val resolved = resolveList(key, context)) {
                is HasValue -> HasValue(resolved.value.list.size >= count)
                is HasFailure, is HasException -> (resolved as ReturnFailure).cast()
            }
        }

        override fun evaluate(
            key: BreadCrumb,
            value: Value,
            context: MatcherContext,
        ): ReturnValue<MatcherContext> = resolveValue(key, wildcardValue, context.withRawInsert(key, wildcardValue))
    },
    EACH("each") {
        override fun atLeast(key: BreadCrumb, value: Value, context: MatcherContext, count: Int): ReturnValue<Boolean> {
            return when (val resolved = resolveList(key, context)) {
                is HasValue -> HasValue(resolved.value.list.filter { current -> current == value }.size >= count)
                is HasFailure, is HasException -> (resolved as ReturnFailure).cast()
            }
        }

        override fun evaluate(
            key: BreadCrumb,
            value: Value,
            context: MatcherContext,
        ): ReturnValue<MatcherContext> = resolveValue(key, value, context.withRawInsert(key, value))
    };

    companion object {
        /**
         * Matches labels ignoring case, so "EACH" gives EACH; any other text fails.
         */
        fun parse(raw: String): ReturnValue<RepetitionStrategy> {
            return entries
                .firstOrNull { it.label.equals(raw, ignoreCase = true) }
                ?.let { HasValue(it) }
                ?: HasFailure("Invalid RepetitionStrategy '$raw' must be one of any, each")
        }
    }
}
