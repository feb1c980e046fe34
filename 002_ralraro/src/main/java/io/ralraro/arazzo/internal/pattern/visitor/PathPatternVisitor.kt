/*
 * Finds the sub-pattern that a path string points to inside a pattern tree. visitPath parses the
 * path into segments and puts one shared iterator into the context. Each visit method consumes one
 * segment and recurses through visitPattern, which returns the current pattern once the segments
 * run out. Objects take key segments, lists and JSON arrays take index segments, and any-patterns
 * try each alternative in turn.
 */
package io.ralraro.arazzo.internal.pattern.visitor

import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

class PathPatternVisitor(
    private val delegate: StepOperation<Pattern, Iterator<PathSegment>> = DefaultWalker()
) : PatternVisitor {
    /**
     * Gives PatternVisitor the constructor's delegate as its step operation; it defaults to a
     * DefaultWalker.
     */
    override val dispatcher: StepOperation<Pattern, Iterator<PathSegment>>
        get() = delegate

    fun visitPath(pattern: Pattern, resolver: Resolver, path: String): Pattern {
        // The iterator is consumed in place as the walk descends; if parsing yields no segments,
        // the root pattern comes back unchanged.
        val pathSegments = PathSegment.parse(path).iterator()
        val ctx = PatternVisitorContext(resolver, pathSegments)
        return visitPattern(pattern, ctx)
    }

    /**
     * Routes the inherited resolve back through visitPattern, so every recursive step checks for
     * the end of the path first.
     */
    override fun resolve(pattern: Pattern, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern =
        visitPattern(pattern, ctx)

    fun visitPattern(pattern: Pattern, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        if (!ctx.data.hasNext()) return pattern
        return super.resolve(pattern, ctx)
    }

    /**
     * A scalar has no children, so a leftover segment is an error that names it.
     */
    override fun visitScalar(type: ScalarType, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        if (ctx.data.hasNext()) error("Unexpected path segment at scalar: '${ctx.data.next()}'")
        return type
    }

    override fun visitJsonObject(pattern: JSONObjectPattern, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        val iterator = ctx.data
        if (!iterator.hasNext()) error("Unexpected end of path")
        // Only a key segment can step into an object; any other segment fails with a message
        // naming both segment types.
        when (val key = iterator.next()) {
            is PathSegment.KeySegment -> {
                val nextKey = key.key()
                // The plain key is tried before the same key with a trailing '?', so segment
                // 'name' finds property 'name' or, failing that, 'name?'.
                val nextPattern = pattern.pattern[nextKey]
                    ?: pattern.pattern["$nextKey?"]
                    ?: error("Key not found: $nextKey")
                return visitPattern(nextPattern, ctx)
            }
            else -> error("Unexpected path segment at: '${key.describe()}', expected: ${PathSegment.KeySegment::class.simpleName} got ${key::class.simpleName}")
        }
    }

    override fun visitList(pattern: ListPattern, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        val iterator = ctx.data
        if (!iterator.hasNext()) error("Unexpected end of path")
        // Any index selects the one element pattern, so '[0]' and '[7]' lead to the same
        // sub-pattern.
        when (val segment = iterator.next()) {
            is PathSegment.IndexSegment -> {
                segment.index()
                // Lists have a single element pattern, so the index position is not used.
                return visitPattern(pattern.pattern, ctx)
            }
            else -> error("Unexpected path segment at: '${segment.describe()}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}")
        }
    }

    override fun visitJsonArray(pattern: JSONArrayPattern, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        val iterator = ctx.data
        if (!iterator.hasNext()) error("Unexpected end of path")
        when (val segment = iterator.next()) {
            is PathSegment.IndexSegment -> {
                val idx = segment.index()
                // getOrNull turns a negative or too-large index into an error: with two children,
                // '[2]' fails with 'Index out of bounds: 2'.
                val child = pattern.pattern.getOrNull(idx) ?: error("Index out of bounds: $idx")
                return visitPattern(child, ctx)
            }
            else -> error("Unexpected path segment at: '${segment.describe()}', expected: ${PathSegment.IndexSegment::class.simpleName} got ${segment::class.simpleName}")
        }
    }

    override fun visitAny(pattern: AnyPattern, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        // The first alternative that resolves the path wins; failures are only logged.
        // Each alternative walks its own iterator over the remaining segments.
        val remaining = ctx.data.asSequence().toList()
        pattern.pattern.forEach {
            // The return inside the inline lambdas leaves visitAny itself with the first
            // successful result.
            runCatching { return visitPattern(it, PatternVisitorContext(ctx.resolver, remaining.iterator())) }.onFailure { logger.debug(it) }
        }
        // Reached when every alternative threw, or when there are no alternatives.
        throw IllegalArgumentException("Cant find any pattern matching the provided path")
    }

    override fun resolveGeneric(pattern: Pattern, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern =
        visitGeneric(pattern, ctx)

    /**
     * Another kind of pattern can only end the path; with segments left, the walk fails.
     */
    fun visitGeneric(pattern: Pattern, ctx: PatternVisitorContext<Iterator<PathSegment>>): Pattern {
        if (!ctx.data.hasNext()) return pattern
        error("Unexpected generic value: ${pattern::class.simpleName}, can't process")
    }
}
