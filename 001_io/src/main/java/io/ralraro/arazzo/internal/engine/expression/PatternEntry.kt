/*
 * Pairs a pattern with an optional flag behind read-only accessors. copyWith builds a new entry
 * that keeps each value not passed in.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.core.pattern.Pattern

data class PatternEntry(
    private val isOptional: Boolean,
    private val pattern: Pattern,
) {
    val isOptionalEntry: Boolean
        get() = isOptional

    val patternValue: Pattern
        get() = pattern

    fun copyWith(
        optional: Boolean = this.isOptional,
        pattern: Pattern = this.pattern,
    ): PatternEntry = PatternEntry(optional, pattern)
}
