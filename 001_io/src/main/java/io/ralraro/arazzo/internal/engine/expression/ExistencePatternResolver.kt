/*
 * Removes the part of a pattern tree that a pointer path addresses. resolveByPath parses the path
 * into segments and walks the tree through the visit methods, and each method takes segments from
 * one iterator shared in the context. When the iterator runs out, visitPattern returns null, and
 * each container drops the child that came back null. Objects drop the key, JSON arrays drop the
 * element, and lists and wrappers become null themselves. Alternatives each walk a copy of the
 * remaining segments, and types that cannot be descended into throw.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.arazzo.internal.conversion.ExpectedSegmentException
import io.ralraro.arazzo.internal.conversion.PathConcatenationException
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.PointerTypeMismatchException
import io.ralraro.arazzo.internal.conversion.WorkflowReference
import io.ralraro.arazzo.internal.update.ValueUpdater
import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyOfPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2
import io.ralraro.graphql.response.GraphQLScalarPattern
import io.ralraro.graphql.field.AnyJsonPattern

class ExistencePatternResolver(override val dispatcher: PatternDispatcher<Pattern?, Iterator<PointerSegment>> = PatternResolver()) : PatternVisitor2<Pattern?, Iterator<PointerSegment>> {
    /**
     * An empty path yields no segments, so the result is null and the whole pattern counts as
     * removed.
     */
    fun resolveByPath(pattern: Pattern, path: String, resolver: Resolver): Pattern? {
        val ctx = PatternVisitorContext(resolver, PointerSegment.parseSegments(path).iterator())
        return visitPattern(pattern, ctx)
    }

    override fun visitPattern(pattern: Pattern, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern? {
        // Null is the removal signal: the path ended at this pattern, so the caller drops it. This
        // means every visit method below is entered with at least one segment left.
        if (!context.data.hasNext()) return null
        return super.visitPattern(pattern, context)
    }

    override fun visitScalar(type: ScalarType, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern? {
        // A scalar has no children, so a segment left over here cannot be followed and is reported
        // with the scalar's type name.
        if (context.data.hasNext()) throw WorkflowReference(context.data.next(), type::class.simpleName ?: "")
        return null
    }

    override fun visitObject(pattern: JSONObjectPattern, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        val data = context.data
        if(!data.hasNext()) throw ExpectedSegmentException(PointerSegment.KeySegment::class)
        val segment = when (val segment = data.next()) {
            is PointerSegment.KeySegment -> segment
            else -> throw PointerTypeMismatchException(PointerSegment.KeySegment::class, segment)
        }

        val segmentValue = segment.key
        // Keys are compared with optionality stripped, so one key segment matches a key in either
        // form. Entries that do not match are kept as they are. A matching entry is resolved with
        // the remaining segments and removed if that returns null. For key segments a then b on
        // {a: {b: X, c: Y}}, the result is {a: {c: Y}}.
        val segmentPattern = pattern.pattern.mapNotNull { (key, pat) ->
            if(withoutOptionality(key) != segmentValue) return@mapNotNull key to pat
            visitPattern(pat, context)?.let { key to it }
        }.toMap()
        return pattern.copy(pattern = segmentPattern)
    }

    override fun visitList(pattern: ListPattern, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern? {
        val data = context.data
        if (!data.hasNext()) throw ExpectedSegmentException(PointerSegment.IndexSegment::class)
        val segment = when (val segment = data.next()) {
            is PointerSegment.IndexSegment -> segment
            else -> throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)
        }
        segment.index
        // The index value is not used: the list's single element pattern stands for every index.
        // If the element resolves to null, the whole list becomes null and its parent drops it.
        val resolved = visitPattern(pattern.pattern, context) ?: return null
        return pattern.copy(pattern = resolved)
    }

    override fun visitJsonArray(pattern: JSONArrayPattern, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        val data = context.data
        if (!data.hasNext()) throw ExpectedSegmentException(PointerSegment.IndexSegment::class)
        val segment = when (val segment = data.next()) {
            is PointerSegment.IndexSegment -> segment
            else -> throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)
        }
        val index = segment.index
        // An index past the end leaves the array unchanged. For elements [A, B, C] and index 1
        // where B is the path's end, the filter gives [A, C].
        val current = pattern.pattern.getOrNull(index) ?: return pattern
        val replacement = visitPattern(current, context) ?: return pattern.copy(pattern = pattern.pattern.filterIndexed { idx, _ -> idx != index })
        val updated = ValueUpdater.replaceOrAppend(pattern.pattern, index, replacement)
        return pattern.copy(pattern = updated)
    }

    override fun visitAny(pattern: AnyPattern, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern {
        return pattern.copy(pattern = resolveAlternatives(pattern.pattern, context))
    }

    override fun visitEnterprise(pattern: DeferredPattern2, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern? {
        // A null delegate propagates, so the wrapper is removed along with it.
        val delegate = visitPattern(pattern.delegate(), context) ?: return null
        return pattern.withDelegate(delegate)
    }

    override fun visitGeneric(pattern: Pattern, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern? {
        if(!context.data.hasNext()) return null
        // An optional body is resolved through its first alternative that is not a no-body
        // pattern, then wrapped again.
        if(pattern is OptionalBodyPattern) return resolveOptionalBody(pattern, context)
        if(pattern is AnyOfPattern) return pattern.copy(pattern = resolveAlternatives(pattern.pattern, context))
        if(pattern is AnyJsonPattern) {
            // Free-form JSON is walked as an object pattern. If nothing changed, the original
            // pattern is returned instead of a rebuilt copy.
            val freeForm = GraphqlPatternConverter.toFreeForm(pattern)
            val jsonObjectPattern = visitPattern(freeForm, context)!! as JSONObjectPattern
            return if (jsonObjectPattern == freeForm) pattern
            else pattern.copyWith(jsonObjectPattern)
        }
        // Anything and GraphQL scalar patterns accept any sub-path and come back unchanged. Any
        // other type cannot take the next segment and throws with that segment's location.
        if(pattern !is AnythingPattern && pattern !is GraphQLScalarPattern) throw PathConcatenationException(pattern::class.simpleName ?: "", context.data.asSequence().firstOrNull()?.location ?: "<current>")
        return pattern
    }

    private fun resolveOptionalBody(pattern: OptionalBodyPattern, context: PatternVisitorContext<Iterator<PointerSegment>>): Pattern? {
        val pattern = pattern.pattern.pattern.firstOrNull { it !is NoBodyPattern } ?: throw IllegalStateException("No body pattern found in optional body")
        val resolved = visitPattern(pattern, context) ?: return null
        return OptionalBodyPattern.fromPattern(resolved)
    }

    // Each alternative walks its own copy of the remaining segments; an alternative that fails is kept unchanged.
    private fun resolveAlternatives(patterns: List<Pattern>, context: PatternVisitorContext<Iterator<PointerSegment>>): List<Pattern> {
        // Draining the shared iterator into a list lets each alternative restart at the same
        // segment. An alternative that resolves to null is dropped from the result.
        val list = context.data.asSequence().toList()
        return patterns.mapNotNull { alt ->
            runCatching { visitPattern(alt, context.copy(data = list.iterator())) }.getOrElse { alt }
        }
    }
}
