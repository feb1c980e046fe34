/*
 * Resolves a path string to the sub-pattern it addresses by walking the pattern tree one parsed
 * segment at a time. The segment iterator in the context is a shared cursor: each handler consumes
 * the segment it needs and dispatches into the matching child. dispatchPattern returns the current
 * pattern once no segment is left. Objects take key segments, and lists and JSON arrays take index
 * segments. An AnyPattern tries each alternative on its own copy of the remaining segments, and
 * any mismatch throws.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

class PathPatternResolver(override val dispatcher: PatternInvoker<Pattern, Iterator<PathSegment>> = PatternResolver()) : PatternVisitor<Pattern, Iterator<PathSegment>> {
    /**
     * A path that parses to no segments returns the given pattern unchanged.
     */
    fun resolve(pattern: Pattern, resolver: Resolver, path: String): Pattern {
        val parsedSegments = PathSegment.parser.parse(path).iterator()
        val context = PatternVisitorContext(resolver, parsedSegments)
        return dispatchPattern(pattern, context)
    }

    override fun dispatchPattern(pattern: Pattern, context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        // With no segment left the current pattern is the result; otherwise the type-specific
        // handler consumes the next segment.
        if (context.data.hasNext().not()) return pattern
        return super.dispatchPattern(pattern, context)
    }

    override fun dispatchScalar(pattern: ScalarType, context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        // A scalar has no children, so a leftover segment is an error, and building the message
        // consumes that segment.
        if (context.data.hasNext()) throw IllegalStateException("Unexpected path segment at scalar: '${context.data.next()}'")
        return pattern
    }

    override fun dispatchJsonObject(pattern: JSONObjectPattern, context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        val iterator = context.data
        if (iterator.hasNext().not()) throw IllegalStateException("Unexpected end of path")

        return iterator.next().let { segment ->
            if (segment !is PathSegment.KeySegment) {
                throw IllegalStateException("Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.KeySegment::class.simpleName} got ${segment::class.simpleName}")
            }

            val key = segment.key
            // An exact key wins, and the same key with a trailing question mark is tried next, so
            // segment id matches key id, else id?.
            val nextLookup = pattern.pattern[key] ?: pattern.pattern["${key}?"] ?: throw IllegalStateException("Key not found: $key")
            dispatchPattern(nextLookup, context)
        }
    }

    override fun dispatchList(pattern: ListPattern, context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        val iterator = context.data
        if (iterator.hasNext().not()) throw IllegalStateException("Unexpected end of path")

        // After the segment is checked to be an index, the walk continues into the list's single
        // element pattern.
        return iterator.next().let { segment ->
            if (segment !is PathSegment.IndexSegment) throw IllegalStateException("Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}")

            segment.index.let { index ->
                dispatchPattern(pattern.pattern, context)
            }
        }
    }

    override fun dispatchJsonArray(pattern: JSONArrayPattern, context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        val iterator = context.data
        if (iterator.hasNext().not()) throw IllegalStateException("Unexpected end of path")

        val index = iterator.next().let { segment ->
            if (segment !is PathSegment.IndexSegment) throw IllegalStateException("Unexpected path segment at: '${segment.pathSoFar}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}")
            segment.index
        }

        // getOrNull turns a negative or too-large index into null, reported as out of bounds; for
        // example, index 2 on a two-item array fails.
        val nextLookup = pattern.pattern.getOrNull(index) ?: throw IllegalStateException("Index out of bounds: ${index}")
        return dispatchPattern(nextLookup, context)
    }

    override fun dispatchAny(pattern: AnyPattern, context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        // Drains the remaining segments into a list so every alternative can start from the same
        // position with its own iterator.
        val parsedSegments = context.data.asSequence().toList()
        // Null alternatives are tried last; the first alternative that resolves the remaining path wins
        pattern.pattern.sortedWith(NullPatternComparator()).forEach { pattern ->
            try {
                // The return leaves dispatchAny at the first alternative that resolves; failures,
                // including any Throwable, are only logged at debug level.
                return dispatchPattern(pattern, context.copy(data = parsedSegments.iterator()))
            } catch (ex: Throwable) {
                logger.debug(ex)
            }
        }

        throw IllegalArgumentException("Cant find any pattern matching the provided path")
    }

    override fun dispatchGeneric(pattern: Pattern, context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        // A generic pattern can only end the path, so any further segment cannot be followed.
        if (context.data.hasNext().not()) return pattern
        throw IllegalStateException("Unexpected generic value: ${pattern::class.simpleName}, can't process")
    }

    override fun dispatchWrapped(pattern: CustomPattern, context: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        return super.dispatchWrapped(pattern, context)
    }
}
