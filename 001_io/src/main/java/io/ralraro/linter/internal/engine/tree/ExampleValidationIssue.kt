/*
 * Describes one example validation problem, with a message and a path of segments below some
 * location. prependPath adds an outer segment, and resolveLocation walks the path from a starting
 * location to find where the issue sits.
 */
package io.ralraro.linter.internal.engine.tree

import io.ralraro.linter.internal.model.SourceLocation

internal data class ExampleValidationIssue(
    val path: List<String> = emptyList(),
    val message: String,
    val validationErrored: Boolean = false,
    val reportAtSchema: Boolean = false,
) {
    /**
     * Returns a new copy and leaves this issue unchanged, so path ["name"] with "0" prepended
     * becomes ["0", "name"].
     */
    fun prependPath(segment: String): ExampleValidationIssue =
        copy(path = listOf(segment) + path)

    // Walks the path from the given location; numeric segments are tried as indexes first.
    fun resolveLocation(location: SourceLocation): SourceLocation {
        var current = location
        for (segment in path) {
            // With path ["items", "0"], "0" becomes child(0), or child("0") when no indexed child
            // exists.
            current = segment.toIntOrNull()?.let { current.child(it) ?: current.child(segment) }
                ?: current.child(segment)
        }
        return current
    }
}
