/*
 * Walks a path string through a pattern tree to find whether it passes an optional position. The
 * path is split into segments, and a single iterator over them is pulled forward as the walk steps
 * into object keys, list elements, array positions and union alternatives. PatternResolver, as the
 * dispatcher, picks the pattern's kind and calls the matching dispatch override, which forwards to
 * a resolve method here. Each resolve method takes the next segment, checks its kind, then
 * recurses through resolveWithIterator, so the end of the path is tested before every step.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.correlation.CustomPattern
import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.arazzo.internal.path.PathSegment.IndexSegment
import io.ralraro.arazzo.internal.path.PathSegment.KeySegment
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality

/**
 * Walks a pattern along a parsed path, consuming one shared iterator (each union alternative walks
 * its own copy of the rest). Returns null when the path
 * ends at a required position. Returns the stopping segment's pathSoFar at an optional key or
 * after a list or array index. Throws when the path does not fit the pattern.
 */
internal class PathValueResolver(
    override val dispatcher: PatternInvoker<String, Iterator<PathSegment>> = PatternResolver(),
) : PatternVisitor<String, Iterator<PathSegment>> {
    /**
     * A fresh iterator is built on each call, so the instance keeps no walk state between calls.
     */
    fun resolvePath(pattern: Pattern, resolver: Resolver, path: String): String? {
        val iterator = PathSegment.parser.parse(path).iterator()
        return resolveWithIterator(
            pattern,
            PatternVisitorContext(resolver, iterator),
        )
    }

    /**
     * This is the shared gate for every descent: a path that has run out yields null. It calls
     * super.dispatchPattern because the dispatchPattern override below routes straight back here,
     * and an unqualified call would recurse without end while segments remain.
     */
    fun resolveWithIterator(pattern: Pattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? {
        if (!context.data.hasNext()) return null
        return super.dispatchPattern(pattern, context)
    }

    /**
     * Reaching a scalar with segments left means the path goes deeper than a value without
     * children, and the error names the extra segment; with none left the result is null.
     */
    fun resolveScalarPath(pattern: ScalarType, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        context.data.takeIf { it.hasNext() }?.let {
            throw IllegalArgumentException("Unexpected path segment at scalar: '${it.next()}'")
        }

    /**
     * Consumes one segment, which must be a key. An exact key match descends, and a null from
     * below means every later step was required as well.
     */
    fun resolveObjectPath(pattern: JSONObjectPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? {
        if (!context.data.hasNext()) throw IllegalStateException("Unexpected end of path")
        val pathSegment = context.data.next()
        if (pathSegment !is KeySegment) throw IllegalStateException("Unexpected path segment at: '${pathSegment.pathSoFar}', expected: ${KeySegment::class.simpleName} got ${pathSegment::class.simpleName}")

        return when {
            pattern.pattern.containsKey(pathSegment.key) -> resolveWithIterator(pattern.pattern.getValue(pathSegment.key), context)
            // For example, segment 'email' against a pattern keyed 'email?' stops here with that
            // segment's pathSoFar, and any later segments are never checked.
            pattern.pattern.containsKey(pathSegment.key.withOptionalSuffix()) -> pathSegment.pathSoFar
            else -> throw IllegalArgumentException("Key not found: ${pathSegment.key}")
        }
    }

    private fun String.withOptionalSuffix(): String {
        return "${withoutOptionality()}?"
    }

    /**
     * Every list element shares one pattern, so the index value is never checked against a length.
     * The elvis turns a null from below into this index's pathSoFar. For example, for a list of
     * objects with required key 'id', the segments [0] then id give null from the object step, so
     * the result is the [0] segment's pathSoFar.
     */
    fun resolveListPath(pattern: ListPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String {
        if (!context.data.hasNext()) throw IllegalStateException("Unexpected end of path")
        val pathSegment = context.data.next()
        if (pathSegment !is IndexSegment) throw IllegalStateException("Unexpected path segment at: '${pathSegment.pathSoFar}', expected: ${IndexSegment::class.simpleName} got ${pathSegment::class.simpleName}")

        return resolveWithIterator(pattern.pattern, context) ?: pathSegment.pathSoFar
    }

    /**
     * Arrays hold one pattern per position. getOrNull turns a negative or too-large index into the
     * out-of-bounds error, and the same elvis fallback as for lists applies.
     */
    fun resolveArrayPath(pattern: JSONArrayPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String {
        if (!context.data.hasNext()) throw IllegalStateException("Unexpected end of path")
        val pathSegment = context.data.next()
        if (pathSegment !is IndexSegment) throw IllegalStateException("Unexpected path segment at: '${pathSegment.pathSoFar}', expected: ${IndexSegment::class.simpleName} got ${pathSegment::class.simpleName}")

        val innerPattern = pattern.pattern.getOrNull(pathSegment.index) ?: throw IllegalStateException("Index out of bounds: ${pathSegment.index}")
        return resolveWithIterator(innerPattern, context) ?: pathSegment.pathSoFar
    }

    /**
     * Drains the shared iterator into a list first, so the caller's iterator is empty afterwards
     * whichever alternative wins. Alternatives are tried in declared order, and the first that
     * does not throw wins, even if its result is null. Failures are only logged at debug level.
     * With no alternatives, or with all of them failing, the method throws.
     */
    fun resolveAnyPath(pattern: AnyPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? {
        // Each alternative walks its own iterator over the remaining segments.
        val remaining = context.data.asSequence().toList()
        for (innerPattern in pattern.pattern) {
            runCatching { resolveWithIterator(innerPattern, context.copy(data = remaining.iterator())) }
                .onSuccess { return@resolveAnyPath it }
                .onFailure { logger.debug(it) }
        }

        throw IllegalArgumentException("Cant find any pattern matching the provided path")
    }

    /**
     * This handles pattern kinds with no dedicated handler, and is accepted only if the path has
     * already ended there.
     */
    fun resolveGeneric(pattern: Pattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? {
        if (!context.data.hasNext()) return null
        throw IllegalArgumentException("Unexpected generic pattern: ${pattern::class.simpleName}, can't process")
    }

    /**
     * Uses super for the same reason as resolveWithIterator, because the dispatchWrapped override
     * below calls this method.
     */
    fun resolveCustomPath(pattern: CustomPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        super.dispatchWrapped(pattern, context)

    /**
     * Routing nested dispatch through resolveWithIterator keeps the end-of-path check ahead of
     * each step.
     */
    override fun dispatchPattern(pattern: Pattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        resolveWithIterator(pattern, context)

    override fun dispatchGeneric(pattern: Pattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        resolveGeneric(pattern, context)

    override fun dispatchWrapped(pattern: CustomPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        resolveCustomPath(pattern, context)

    override fun dispatchScalar(pattern: ScalarType, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        resolveScalarPath(pattern, context)

    override fun dispatchJsonObject(pattern: JSONObjectPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        resolveObjectPath(pattern, context)

    override fun dispatchList(pattern: ListPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        resolveListPath(pattern, context)

    override fun dispatchJsonArray(pattern: JSONArrayPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        resolveArrayPath(pattern, context)

    override fun dispatchAny(pattern: AnyPattern, context: PatternVisitorContext<Iterator<PathSegment>>): String? =
        resolveAnyPath(pattern, context)
}
