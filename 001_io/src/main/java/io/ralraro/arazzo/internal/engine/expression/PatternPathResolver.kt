/*
 * Finds the sub-pattern that a pointer path addresses inside a pattern tree. resolvePath parses
 * the text into segments, and resolveSegments wraps them in one iterator carried by the context.
 * Object, list and array steps each take the next segment from that shared iterator, so the
 * position in the path is state that every step advances. The visit overrides at the end send the
 * visitor's callbacks to the resolve methods, and resolvePattern is the common step each level
 * recurses through. Alternatives are tried against a buffered copy of the rest of the path, and
 * each kind of mismatch raises its own exception.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.arazzo.internal.conversion.ArrayIndexException
import io.ralraro.arazzo.internal.conversion.BodylessPathException
import io.ralraro.arazzo.internal.conversion.ExpectedSegmentException
import io.ralraro.arazzo.internal.conversion.NoPatternAlternativeException
import io.ralraro.arazzo.internal.conversion.PathConcatenationException
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.PointerTypeMismatchException
import io.ralraro.arazzo.internal.conversion.UnknownKeysPathException
import io.ralraro.arazzo.internal.conversion.WorkflowReference
import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyOfPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.graphql.response.GraphQLScalarPattern
import io.ralraro.graphql.field.AnyJsonPattern

/**
 * The dispatcher defaults to a new PatternResolver. No other field is kept, so all progress lives
 * in the iterator inside each context.
 */
class PatternPathResolver(
    override val dispatcher: PatternDispatcher<Pattern, Iterator<PointerSegment>> = PatternResolver(),
) : PatternVisitor<Pattern, Iterator<PointerSegment>> {
    fun resolvePath(pattern: Pattern, resolver: Resolver, path: String): Pattern {
        return resolveSegments(pattern, resolver, PointerSegment.parseSegments(path))
    }

    fun resolveSegments(pattern: Pattern, resolver: Resolver, segments: List<PointerSegment>): Pattern {
        return resolvePattern(pattern, PatternVisitorContext(resolver, segments.iterator()))
    }

    /**
     * Once the path is used up, the pattern reached is the answer, except that a DeferredPattern
     * still goes to the dispatcher instead of being returned as is. While segments remain, the
     * inherited visitPattern takes over.
     */
    fun resolvePattern(pattern: Pattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        if (!ctx.data.hasNext()) {
            return if (pattern is DeferredPattern){
                dispatcher.dispatch(this, pattern, ctx)
            } else pattern
        }
        return super.visitPattern(pattern, ctx)
    }

    /**
     * A scalar has no children, so any segment left is an error. The segment is taken from the
     * iterator only to name it in the exception.
     */
    fun resolveScalar(type: ScalarType, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        if (ctx.data.hasNext()) throw WorkflowReference(ctx.data.next(), type::class.simpleName.orEmpty())
        return type
    }

    fun resolveObject(pattern: JSONObjectPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        val iterator = ctx.data
        // resolvePattern returns before this point when the path is used up, so this check only
        // matters when resolveObject is called directly.
        if (!iterator.hasNext()) throw ExpectedSegmentException(PointerSegment.KeySegment::class)
        return when(val segment = iterator.next()) {
            is PointerSegment.KeySegment -> {
                // Lookup order is the exact key, then the key with a trailing question mark, then
                // the additional-properties pattern. For example, segment name matches a property
                // declared as name? when name is absent. With no match and no extra properties
                // allowed, the exception lists the declared keys.
                val pattern = pattern.pattern[segment.key] ?: pattern.pattern["${segment.key}?"] ?: findAdditionalPattern(pattern) ?: throw UnknownKeysPathException(segment, pattern.pattern.keys)
                resolvePattern(pattern, ctx)
            }
            else -> throw PointerTypeMismatchException(PointerSegment.KeySegment::class, segment)
        }
    }

    private fun findAdditionalPattern(pattern: JSONObjectPattern): Pattern? {
        // Maps the object's extra-properties rule to a pattern: none allowed gives null, a
        // constrained rule gives its pattern, and free form gives AnythingPattern.
        return when(val additional = pattern.additionalProperties) {
            AdditionalProperties.NoAdditionalProperties -> null
            is AdditionalProperties.PatternConstrained -> additional.pattern
            AdditionalProperties.FreeForm -> AnythingPattern
        }
    }

    fun resolveList(pattern: ListPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        val iterator = ctx.data
        if (!iterator.hasNext()) throw ExpectedSegmentException(PointerSegment.IndexSegment::class)
        return when(val segment = iterator.next()) {
            is PointerSegment.IndexSegment -> {
                // Every list element shares the same pattern, so the index itself is not needed
                segment.index
                resolvePattern(pattern.pattern, ctx)
            }
            else -> throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)
        }
    }

    fun resolveArray(pattern: JSONArrayPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        val iterator = ctx.data
        if (!iterator.hasNext()) throw ExpectedSegmentException(PointerSegment.IndexSegment::class)
        return when(val segment = iterator.next()) {
            is PointerSegment.IndexSegment -> {
                // Arrays are positional, so the index selects one element pattern. getOrNull turns
                // an index past the end or below zero into the exception; for example, index 2 on
                // a two-element array fails with size 2.
                val resolved = pattern.pattern.getOrNull(segment.index) ?: throw ArrayIndexException(segment, pattern.pattern.size)
                resolvePattern(resolved, ctx)
            }
            else -> throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)
        }
    }

    fun resolveAny(pattern: AnyPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        return resolveFirstMatch(pattern.pattern, ctx)
    }

    // Resolves the remaining path against every alternative and keeps the ones that succeed
    private fun resolveFirstMatch(patterns: List<Pattern>, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        // The rest of the path is copied into a list because every alternative needs its own fresh
        // iterator; on the shared one, the first attempt would consume segments the others need.
        // This drains the caller's iterator, so the returned pattern already covers the whole
        // path.
        val remaining = ctx.data.asSequence().toList()
        // NullPattern alternatives are tried after the rest, so [NullPattern, object] runs as
        // [object, NullPattern]. Failures are only logged, and distinct drops results that are
        // equal.
        val alternatives = patterns
            .sortedWith(NullLastComparator())
            .mapNotNull { pattern ->
                runCatching { resolvePattern(pattern, ctx.copy(data = remaining.iterator())) }
                    .onFailure { logger.debug(it) }
                    .getOrNull()
            }
            .distinct()

        // If no alternative resolves, the error names the first remaining segment's source. One
        // survivor is returned bare, and two or more are wrapped in a new AnyPattern without a
        // discriminator.
        if (alternatives.isEmpty()) throw NoPatternAlternativeException(remaining.firstOrNull()?.source ?: "<unknown>")
        return if (alternatives.size == 1) alternatives.single() else AnyPattern(alternatives, discriminator = null)
    }

    fun resolveFallback(pattern: Pattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        // With no segments left the pattern is returned unchanged, so none of the cases below
        // applies at the end of a path.
        if (!ctx.data.hasNext()) return pattern
        return when(pattern) {
            is AnyJsonPattern -> resolvePattern(GraphqlPatternConverter.toFreeForm(pattern), ctx)
            AnythingPattern, is GraphQLScalarPattern -> {
                // Untyped values accept any child, so one segment is taken and the rest of the
                // path continues against AnythingPattern. Only a negative index is refused,
                // reported with size 0. For example, /a/0 takes a and then resolves /0 against
                // AnythingPattern.
                val next = ctx.data.next()
                if (next is PointerSegment.IndexSegment && next.index < 0) throw ArrayIndexException(next, 0)
                resolvePattern(AnythingPattern, ctx)
            }
            is OptionalBodyPattern -> resolveOptionalBody(pattern, ctx)
            is AnyOfPattern -> resolveFirstMatch(pattern.pattern, ctx)
            // A pattern with no body has nothing to descend into, so the error names the next
            // segment's location. Any other kind reaching the else branch cannot take a path and
            // is reported with its class name.
            NoBodyPattern -> throw BodylessPathException(ctx.data.asSequence().firstOrNull()?.location ?: "<current>")
            else -> throw PathConcatenationException(pattern::class.simpleName.orEmpty(), ctx.data.asSequence().firstOrNull()?.location ?: "<current>")
        }
    }

    class NullLastComparator: Comparator<Pattern> {
        /**
         * Boolean comparison puts false before true, so non-null patterns sort first. Ties return
         * 0, and because sortedWith is stable their original order holds.
         */
        override fun compare(a: Pattern, b: Pattern): Int = (a is NullPattern).compareTo(b is NullPattern)
    }

    private fun resolveOptionalBody(pattern: OptionalBodyPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        // Descends into the first entry of the wrapped pattern's list that is not NoBodyPattern,
        // taking no segment itself. If every entry is bodyless, the path cannot be followed and
        // BodylessPathException is raised.
        val nonNoBodyPattern = pattern.pattern.pattern.firstOrNull { it != NoBodyPattern } ?:  throw BodylessPathException(ctx.data.asSequence().firstOrNull()?.location ?: "<current>")
        return resolvePattern(nonNoBodyPattern, ctx)
    }

    fun resolveDeferred(pattern: DeferredPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        // Defers entirely to the inherited visitDeferred. resolvePattern also routes a
        // DeferredPattern to the dispatcher when the path is used up.
        return super.visitDeferred(pattern, ctx)
    }

    /**
     * Each override below forwards a visitor callback to its resolve method, so behavior changes
     * belong in the resolve methods. visitOther goes to resolveFallback.
     */
    override fun visitPattern(pattern: Pattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern = resolvePattern(pattern, ctx)

    override fun visitScalar(type: ScalarType, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern = resolveScalar(type, ctx)

    override fun visitObject(pattern: JSONObjectPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern = resolveObject(pattern, ctx)

    override fun visitList(pattern: ListPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern = resolveList(pattern, ctx)

    override fun visitArray(pattern: JSONArrayPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern = resolveArray(pattern, ctx)

    override fun visitAny(pattern: AnyPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern = resolveAny(pattern, ctx)

    override fun visitOther(pattern: Pattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern = resolveFallback(pattern, ctx)

    override fun visitDeferred(pattern: DeferredPattern, ctx: PatternVisitorContext<Iterator<PointerSegment>>): Pattern = resolveDeferred(pattern, ctx)

}
