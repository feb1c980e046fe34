/*
 * Pairs a pattern with a flag saying whether its lookup path was optional.
 */
package io.ralraro.arazzo.internal.pattern.visitor

import io.ralraro.core.pattern.Pattern

data class PatternEntry(val isOptional: Boolean, val pattern: Pattern)
