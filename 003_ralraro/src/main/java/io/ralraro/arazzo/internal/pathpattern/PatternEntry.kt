/*
 * Pairs a pattern with a flag the collector sets from path wildcards.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.core.pattern.Pattern

data class PatternEntry(
    val isOptional: Boolean,
    val pattern: Pattern,
)
