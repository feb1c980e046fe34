package io.ralraro.arazzo.internal.pattern.visitor

import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.arazzo.internal.path.PathStack
import io.ralraro.core.pattern.Pattern

/**
 * Immutable context for the update walk: the current path and the pattern at that path.
 */
data class PatternUpdateContext(
    val path: PathStack<PathSegment>,
    val pattern: Pattern
) {
    /**
     * Returns a new instance. Omitted arguments keep their current values, so the original is
     * never changed.
     */
    fun copyWith(
        path: PathStack<PathSegment> = this.path,
        pattern: Pattern = this.pattern
    ): PatternUpdateContext = PatternUpdateContext(path = path, pattern = pattern)
}
