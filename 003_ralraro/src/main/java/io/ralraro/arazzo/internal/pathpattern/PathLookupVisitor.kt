/*
 * Walks a pattern tree along a parsed path and returns a copy in which the node the path ends at
 * is removed, while everything off the path stays as it was. resolvePath parses the path into one
 * iterator of segments. Every visit method shares that iterator and advances it. Each container
 * consumes one segment and hands the rest to its child through resolvePattern, which dispatches on
 * the pattern's kind. Once the segments run out, a child resolves to null, and object and union
 * parents turn that null into a dropped entry.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.arazzo.internal.update.NodeMapper
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality

internal class PathLookupVisitor(
    private val lookup: PatternInvoker<Pattern, Iterator<PathSegment>> = PatternResolver(),
) : PatternVisitor<Iterator<PathSegment>> {
    override val dispatcher: PatternInvoker<Pattern, Iterator<PathSegment>>
        get() = lookup

    fun Pattern.resolvePath(path: String, resolver: Resolver): Pattern? {
        val pathSegments = PathSegment.parser.parse(path).iterator()
        return resolvePattern(PatternVisitorContext<Iterator<PathSegment>>(resolver, pathSegments))
    }

    /**
     * Null means the path is used up at this node, so the caller should drop it; an empty path
     * therefore gives null for the whole tree.
     */
    fun Pattern.resolvePattern(context: PatternVisitorContext<Iterator<PathSegment>>): Pattern? {
        if (!context.data.hasNext()) return null
        return dispatchPattern(context)
    }

    override fun ScalarType.resolveScalar(context: PatternVisitorContext<Iterator<PathSegment>>): Pattern? {
        // A scalar has no children, so it can only be the last node on the path; a leftover
        // segment fails the check with IllegalStateException.
        check(!context.data.hasNext()) {
            "Unexpected path segment at scalar: '${context.data.next()}'"
        }

        return null
    }

    override fun JSONObjectPattern.resolveObject(context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        val pathSegments = context.data
        check(pathSegments.hasNext()) { "Unexpected end of path" }

        val segment = pathSegments.next()
        check(segment is PathSegment.KeySegment) {
            "Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.KeySegment::class.simpleName} got ${segment::class.simpleName}"
        }

        // Keys are compared after withoutOptionality, so a segment key can reach an optional
        // property too. Only the matching entry recurses, and a null result removes it, e.g. {a:
        // X, b: Y} with a path ending at b gives {a: X}.
        return copy(pattern = pattern.mapNotNull { (key, value) ->
            if (key.withoutOptionality() != segment.key) return@mapNotNull key to value
            val resolved = value.resolvePattern(context) ?: return@mapNotNull null
            key to resolved
        }.toMap())
    }

    override fun ListPattern.resolveList(context: PatternVisitorContext<Iterator<PathSegment>>): Pattern? {
        val pathSegments = context.data
        check(pathSegments.hasNext()) { "Unexpected end of path" }

        val segment = pathSegments.next()
        // The index value itself is never read: a list pattern has one element pattern for every
        // position, so any index descends into it.
        check(segment is PathSegment.IndexSegment) {
            "Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}"
        }

        // If the element pattern resolves to null, the whole list resolves to null and its parent
        // decides what to do with it.
        val resolvedPattern = pattern.resolvePattern(context) ?: return null
        return copy(pattern = resolvedPattern)
    }

    override fun JSONArrayPattern.resolveArray(context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        val pathSegments = context.data
        check(pathSegments.hasNext()) { "Unexpected end of path" }

        val segment = pathSegments.next()
        check(segment is PathSegment.IndexSegment) {
            "Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}"
        }

        val index = segment.index
        // An index past the end of the tuple leaves the array as it is, and the remaining segments
        // are not read.
        val subPattern = pattern.getOrNull(index) ?: return this
        val resolved = subPattern.resolvePattern(context) ?: copy(pattern = pattern.filterIndexed { idx, _ -> idx != index })
        return copy(
            pattern = NodeMapper.replaceAt(pattern, index, resolved)
        )
    }

    override fun AnyPattern.resolveAny(context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        // Options are resolved one after another against the same context, and those that resolve
        // to null are left out of the result.
        return copy(
            pattern = pattern.mapNotNull { it.resolvePattern(context) }
        )
    }

    override fun Pattern.resolveUnknown(context: PatternVisitorContext<Iterator<PathSegment>>): Pattern? {
        // Kinds with no handler of their own are accepted only as the last node; any segment left
        // over raises an IllegalStateException.
        if (!context.data.hasNext()) return null
        throw IllegalStateException("Unexpected generic value: ${this::class.simpleName}, can't process")
    }

    override fun Wrapped<Pattern, CustomPattern>.resolveFragment(
        context: PatternVisitorContext<Iterator<PathSegment>>
    ) : Pattern? {
        return dispatchWrapped(context)
    }
}
