/*
 * Immutable holder for the path segments still to be resolved and optional text for the path
 * reached so far. withPath returns a changed copy, and nextPathKey reads the location of the first
 * remaining segment, or null when none remain.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.arazzo.internal.conversion.PointerSegment

data class NearestOptionalContext(
    val remainingPath: List<PointerSegment>,
    val currentPath: String? = null,
) {
    fun hasRemainingPath(): Boolean = remainingPath.isNotEmpty()

    val nextPathKey: String?
        get() = remainingPath.firstOrNull()?.location

    val remainingSegments: List<PointerSegment>
        get() = remainingPath

    val currentPathText: String?
        get() = currentPath

    fun withPath(
        remainingPath: List<PointerSegment> = this.remainingPath,
        currentPath: String? = this.currentPath,
    ): NearestOptionalContext = NearestOptionalContext(remainingPath, currentPath)
}
