/*
 * Pairs a peekable sequence of path segments with the pattern they are applied to.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.path.Peekable
import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.core.pattern.Pattern

data class PatternUpdateContext(
    val path: Peekable<PathSegment>,
    val pattern: Pattern
)
