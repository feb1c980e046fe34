/*
 * Writes a replacement pattern into a pattern tree at the node a parsed path points to, builds any
 * missing containers along the way, and returns the updated copy. resolvePath wraps the segments
 * in a peekable iterator and carries it, with the replacement, in a PatternUpdateContext that all
 * visit methods share. Each container consumes one segment, picks or creates the child for it, and
 * recurses through resolvePattern, which returns the replacement once the segments are used up.
 * Peeking lets defaultFor choose the kind of a new container from the next segment without
 * consuming it.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.arazzo.internal.path.Peekable
import io.ralraro.arazzo.internal.path.asPeekable
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

internal class PathUpdateVisitor(
    private val lookup: PatternInvoker<Pattern, PatternUpdateContext> = PatternResolver()
) : PatternVisitor<PatternUpdateContext> {
    override val dispatcher: PatternInvoker<Pattern, PatternUpdateContext>
        get() = lookup

    fun Pattern.resolvePath(path: String, replacement: Pattern, resolver: Resolver): Pattern {
        val pathSegments = PathSegment.parser.parse(path).iterator().asPeekable()
        val context = PatternUpdateContext(pathSegments, replacement)
        return resolvePattern(PatternVisitorContext(resolver, context))
    }

    fun Pattern.resolvePattern(context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        // When the path is used up, this node is swapped for the replacement; an empty path
        // therefore replaces the whole tree.
        if (!context.data.path.hasNext()) return context.data.pattern
        return dispatchPattern(context)
    }

    override fun ScalarType.resolveScalar(context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        check(!context.data.path.hasNext()) {
            "Unexpected path segment at scalar: '${context.data.path.next()}'"
        }

        return context.data.pattern
    }

    override fun JSONObjectPattern.resolveObject(context: PatternVisitorContext<PatternUpdateContext>): JSONObjectPattern {
        val pathSegments = context.data.path
        check(pathSegments.hasNext()) { "Unexpected end of path" }

        val segment = pathSegments.next()
        check(segment is PathSegment.KeySegment) {
            "Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.KeySegment::class.simpleName} got ${segment::class.simpleName}"
        }

        // The plain key is tried first, then its optional twin ending in '?'; only when neither
        // exists is a fresh container built for the rest of the path.
        val subPattern = pattern[segment.key]
            ?: pattern["${segment.key}?"]
            ?: defaultFor(context.data.path, segment)

        val newChild = subPattern.resolvePattern(context)
        // The child is stored under the plain key and the optional twin is dropped, so the key is
        // only required.
        return copy(pattern = pattern - "${segment.key}?" + (segment.key to newChild))
    }

    override fun JSONArrayPattern.resolveArray(context: PatternVisitorContext<PatternUpdateContext>): JSONArrayPattern {
        val pathSegments = context.data.path
        check(pathSegments.hasNext()) { "Unexpected end of path" }

        val segment = pathSegments.next()
        check(segment is PathSegment.IndexSegment) {
            "Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}"
        }

        // The index may equal the size, which appends one element, but no more: with two elements,
        // index 2 appends and index 3 fails this check.
        check(segment.index <= pattern.size) {
            "Cannot skip indices. Pattern size: ${pattern.size}, requested: ${segment.index}"
        }

        // A missing slot can only be the one just past the end, and it gets a container chosen
        // from the segment that follows.
        val subPattern = pattern.getOrNull(segment.index) ?: defaultFor(context.data.path, segment)
        val newChild = subPattern.resolvePattern(context)
        return copy(
            when {
                // Below the size, the element is swapped in place; at the size, it is added at the
                // end, and an empty array becomes a one-element list.
                segment.index < pattern.size -> pattern.replaceAt(segment.index, newChild)
                pattern.isNotEmpty() -> pattern + newChild
                else -> listOf(newChild)
            }
        )
    }

    override fun ListPattern.resolveList(context: PatternVisitorContext<PatternUpdateContext>): ListPattern {
        val pathSegments = context.data.path
        check(pathSegments.hasNext()) { "Unexpected end of path" }

        val segment = pathSegments.next()
        check(segment is PathSegment.IndexSegment) {
            "Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}"
        }

        // The index is not read: the list has a single element pattern, so the update goes into
        // that pattern and thus applies to every position.
        val newChild = pattern.resolvePattern(context)
        return copy(pattern = newChild)
    }

    override fun AnyPattern.resolveAny(context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        // If this is the final segment, just return the replacement pattern
        if (!context.data.path.hasNext()) {
            return context.data.pattern
        }

        // Try each sub-pattern, preserving independent iterators
        val pathList = context.data.path.toList()
        pattern.forEachIndexed { idx, subPattern ->
            try {
                val newData = pathList.iterator().asPeekable()
                val updated = subPattern.resolvePattern(
                    context.copy(data = context.data.copy(path = newData))
                )
                // The first option that takes the path without throwing wins, and only that option
                // is replaced; later options are not tried.
                return copy(pattern = pattern.replaceAt(idx, updated))
            } catch (e: Throwable) {
                // A failing option is only logged at debug level; the error below is raised once
                // every option has failed.
                logger.debug("Sub-pattern $idx failed: ${e.message}")
            }
        }

        throw IllegalArgumentException("No pattern in AnyPattern can handle the provided path")
    }

    override fun Pattern.resolveUnknown(context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        // Kinds with no handler of their own can be replaced only when the path ends at them; a
        // leftover segment raises IllegalStateException.
        if (!context.data.path.hasNext()) {
            return context.data.pattern
        }
        throw IllegalStateException("Unexpected generic pattern: $this, can't process")
    }

    override fun Wrapped<Pattern, CustomPattern>.resolveFragment(context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        return dispatchWrapped(context)
    }

    private fun defaultFor(path: Peekable<PathSegment>, segment: PathSegment): Pattern {
        // peek reads the segment after the current one without consuming it, so the new container
        // fits the next step: a key gives an empty object, and an index gives a list of empty
        // objects. With no next segment the current segment decides, but the child is then
        // replaced by the replacement anyway.
        val last = when {
            path.hasNext() -> path.peek()
            else -> segment
        }

        return when (last) {
            is PathSegment.KeySegment -> JSONObjectPattern(emptyMap())
            is PathSegment.IndexSegment -> ListPattern(JSONObjectPattern(emptyMap()))
        }
    }

    companion object {
        /**
         * Works on a mutable copy, so the receiver list is left unchanged; idx must lie within the
         * list, or set throws IndexOutOfBoundsException.
         */
        fun <T> List<T>.replaceAt(idx: Int, newValue: T): List<T> {
            return toMutableList().apply {
                this[idx] = newValue
            }
        }
    }
}
