/*
 * Defines the two matching strategies and parses one from user text. Each strategy rewrites a
 * Resolver's key check: PARTIAL partializes it, and FULL restores the default check.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.Resolver
import io.ralraro.core.defaultKeyCheck
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue

enum class PatternMatchStrategy(val label: String) {
    FULL("full"),
    PARTIAL("partial");

    fun applyKeyCheck(resolver: Resolver): Resolver {
        return when (this) {
            PARTIAL -> resolver.partializeKeyCheck()
            else -> resolver.copy(findKeyErrorCheck = defaultKeyCheck)
        }
    }

    companion object {
        /**
         * The match ignores case, so "Partial" parses to PARTIAL, and unknown text returns a
         * HasFailure instead of throwing.
         */
        fun parse(input: String): ReturnValue<PatternMatchStrategy> {
            return PatternMatchStrategy.entries
                .find { it.label.equals(input, ignoreCase = true) }?.let { HasValue(it) }
                ?: HasFailure("Invalid PatternMatchStrategy '$input' must be one of full, partial")
        }
    }
}
