/*
 * Replaces the node at a pointer path inside a pattern tree with a new pattern and returns the
 * rebuilt tree. updateAtPath parses the path into a peeking iterator of segments and puts it in
 * the visitor context. Each container visit consumes one segment and recurses through applyUpdate
 * until the iterator is empty, and then the new pattern is put in place. Because the iterator is
 * shared and mutable, every next() call advances the path for all later steps. Containers are
 * rebuilt with copy, and missing branches are filled with empty or free-form structures built from
 * the remaining segments.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.arazzo.internal.conversion.ExpectedSegmentException
import io.ralraro.arazzo.internal.conversion.IndexPathException
import io.ralraro.arazzo.internal.conversion.IndexedPathException
import io.ralraro.arazzo.internal.conversion.NoPatternAlternativeException
import io.ralraro.arazzo.internal.conversion.PathConcatenationException
import io.ralraro.arazzo.internal.conversion.PeekingIterator
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.PointerTypeMismatchException
import io.ralraro.arazzo.internal.conversion.WorkflowReference
import io.ralraro.arazzo.internal.conversion.peekingIterator
import io.ralraro.arazzo.internal.update.ValueUpdater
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
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2
import io.ralraro.graphql.response.GraphQLScalarPattern
import io.ralraro.graphql.field.AnyJsonPattern

/**
 * The dispatcher defaults to a PatternResolver, but any PatternDispatcher for this context type
 * can be injected.
 */
internal class PatternUpdater(
    private val patternCache: PatternDispatcher<Pattern, PatternUpdateContext> = PatternResolver()
) : PatternVisitor2<Pattern, PatternUpdateContext> {

    override val dispatcher: PatternDispatcher<Pattern, PatternUpdateContext>
        get() = patternCache

    /**
     * As an example, if the path parses to key "a" and then index 0, visitObject consumes "a" and
     * visitList consumes 0. The iterator is then empty, so value replaces that list's element
     * pattern.
     */
    fun updateAtPath(pattern: Pattern, path: String, value: Pattern, resolver: Resolver): Pattern {
        val segments = PointerSegment.parseSegments(path).iterator().peekingIterator()
        return applyUpdate(pattern, PatternVisitorContext(resolver, PatternUpdateContext(segments, value)))
    }

    private fun applyUpdate(pattern: Pattern, context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        // This is the end of the path. A DeferredPattern2 keeps its wrapper and takes the new
        // pattern as its delegate, while any other node is simply replaced.
        if (!context.data.path.hasNext()) return when (pattern) {
            is DeferredPattern2 -> pattern.withDelegate(context.data.pattern) as Pattern
            else -> context.data.pattern
        }

        // This must call super and not this.visitPattern, because the override below routes back
        // here and would recurse forever.
        return super.visitPattern(pattern, context)
    }

    /**
     * A scalar is a leaf, so any segment left in the path cannot be followed and raises
     * WorkflowReference naming the scalar's class.
     */
    private fun updateScalar(type: ScalarType, context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        if (context.data.path.hasNext()) {
            val segment = context.data.path.next()
            throw WorkflowReference(segment, type::class.simpleName.orEmpty())
        }
        return context.data.pattern
    }

    private fun updateObject(objectPattern: JSONObjectPattern, context: PatternVisitorContext<PatternUpdateContext>): JSONObjectPattern {
        // Lookup order is the exact key, then the key with a "?" suffix, then the
        // additional-properties pattern, then an empty container chosen from the following
        // segment.
        val segment = context.data.path.nextOrNull() ?: throw ExpectedSegmentException(PointerSegment.KeySegment::class)
        if (segment is PointerSegment.KeySegment) {
            val fieldPattern = objectPattern.pattern[segment.key]
                ?: objectPattern.pattern["${segment.key}?"]
                ?: additionalPattern(objectPattern)
                ?: buildFallback(context.data.path, segment)

            val updatedField = applyUpdate(fieldPattern, context)
            // The result is stored under the plain segment key, which overwrites an exact-match
            // entry in the copied map.
            return objectPattern.copy(pattern = objectPattern.pattern + (segment.key to updatedField))
        }
        throw PointerTypeMismatchException(PointerSegment.KeySegment::class, segment)
    }

    private fun updateArray(arrayPattern: JSONArrayPattern, context: PatternVisitorContext<PatternUpdateContext>): JSONArrayPattern {
        val segment = context.data.path.nextOrNull() ?: throw ExpectedSegmentException(PointerSegment.IndexSegment::class)

        if (segment !is PointerSegment.IndexSegment) {
            throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)
        }
        // The valid range is 0..size. For a size of 2, indexes 0 and 1 replace an element, 2
        // appends one, and 3 is rejected.
        if (segment.index < 0) throw IndexPathException(segment, arrayPattern.pattern.size)
        if (segment.index > arrayPattern.pattern.size) {
            throw IndexedPathException(segment, arrayPattern.pattern.size, "update")
        }

        // When index equals size, getOrNull returns null, so a fallback container seeds the new
        // element.
        val current = arrayPattern.pattern.getOrNull(segment.index) ?: buildFallback(context.data.path, segment)
        val updated = applyUpdate(current, context)
        // An empty array can only reach here with index 0, so the single updated pattern becomes
        // the whole list.
        val newValues = if (arrayPattern.pattern.isNotEmpty()) {
            ValueUpdater.replaceOrAppend(arrayPattern.pattern, segment.index, updated)
        } else {
            listOf(updated)
        }
        return arrayPattern.copy(pattern = newValues)
    }

    /**
     * A ListPattern holds one element pattern for all items, so any index, for example 0 or 5,
     * updates that shared element pattern.
     */
    private fun updateList(listPattern: ListPattern, context: PatternVisitorContext<PatternUpdateContext>): ListPattern {
        val segment = context.data.path.nextOrNull() ?: throw ExpectedSegmentException(PointerSegment.IndexSegment::class)

        if (segment !is PointerSegment.IndexSegment) {
            throw PointerTypeMismatchException(PointerSegment.IndexSegment::class, segment)
        }
        // The index value is not used here. Only its type is checked before descending into the
        // element pattern.
        val updated = applyUpdate(listPattern.pattern, context)
        return listPattern.copy(pattern = updated)
    }

    private fun updateAny(anyPattern: AnyPattern, context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        // This guard matters when visitAny is called directly without going through applyUpdate,
        // and it replaces the whole union.
        if (!context.data.path.hasNext()) return context.data.pattern

        val (index, updated) = updateAlternatives(anyPattern.pattern, context)
        // The alternative that succeeded is swapped in at its own index, and the other
        // alternatives are kept.
        val updatedPatternList = ValueUpdater.replaceOrAppend(anyPattern.pattern, index, updated)
        return anyPattern.copy(pattern = updatedPatternList)
    }

    private fun updateWrapper(wrapper: DeferredPattern2, context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        // The update goes into the delegate, and the wrapper is rebuilt around the result.
        return wrapper.withDelegate(applyUpdate(wrapper.delegate(), context)) as Pattern
    }

    /**
     * This handles every pattern type that has no dedicated visit method. Only the types listed
     * below can be descended into.
     */
    private fun dispatch(pattern: Pattern, context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        if (!context.data.path.hasNext()) {
            return context.data.pattern
        }

        return when (pattern) {
            is OptionalBodyPattern -> updateOptionalBody(pattern, context)
            is AnyOfPattern -> {
                // AnyOfPattern follows the same first-match rule as AnyPattern.
                val (index, nested) = updateAlternatives(pattern.pattern, context)
                pattern.copy(pattern = ValueUpdater.replaceOrAppend(pattern.pattern, index, nested))
            }
            // AnythingPattern has no structure to descend, so a new structure is built from the
            // remaining segments.
            AnythingPattern -> buildPattern(context)
            is GraphQLScalarPattern -> GraphQLScalarPattern(buildPattern(context))
            is AnyJsonPattern -> pattern.copyWith(applyUpdate(pattern.toFreeForm(), context) as JSONObjectPattern)
            else -> throw PathConcatenationException(
                pattern::class.simpleName.orEmpty(),
                context.data.path.asSequence().firstOrNull()?.location ?: "<current>"
            )
        }
    }

    private fun updateOptionalBody(optionalBody: OptionalBodyPattern, context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        // The update targets the first alternative that is not NoBodyPattern, and the result is
        // wrapped again by fromPattern.
        val pattern = optionalBody.pattern.pattern.firstOrNull { it !is NoBodyPattern }
            ?: throw IllegalStateException("No body pattern found in optional body")
        return OptionalBodyPattern.fromPattern(applyUpdate(pattern, context))
    }

    // Tries each alternative on its own copy of the remaining path; the first one that succeeds wins.
    private fun updateAlternatives(patterns: List<Pattern>, context: PatternVisitorContext<PatternUpdateContext>): Pair<Int, Pattern> {
        // This drains the shared iterator, so each attempt below gets a fresh iterator over the
        // same segments. A failed attempt therefore cannot eat segments that the next attempt
        // needs.
        val originalPath = context.data.path.drainToList()
        val values = patterns.withIndex()

        // Alternatives are tried in list order. runCatching swallows any failure and logs it at
        // debug level, and the first success returns at once.
        values.forEach { (index, pattern) ->
            runCatching {
                val clonePath = originalPath.iterator().peekingIterator()
                val nestedContext = context.copy(data = context.data.copy(path = clonePath))
                val updated = applyUpdate(pattern, nestedContext)
                index to updated
            }.onFailure { logger.debug("Sub-pattern $index failed: ${it.message}") }
                .getOrNull()
                ?.let { return it }
        }
        // This is reached only when every alternative failed, or when the list is empty. The
        // source of the first segment is reported.
        throw NoPatternAlternativeException(originalPath.firstOrNull()?.source ?: "<unknown>")
    }

    // Builds a free-form structure following the remaining path, ending in the new value.
    private fun buildPattern(context: PatternVisitorContext<PatternUpdateContext>): Pattern {
        // As an example, a remaining key "x" followed by an index builds JSONObjectPattern{x:
        // ListPattern(value)}.
        if (!context.data.path.hasNext()) return context.data.pattern

        return when (val segment = context.data.path.next()) {
            is PointerSegment.IndexSegment -> ListPattern(buildPattern(context))
            is PointerSegment.KeySegment -> JSONObjectPattern(
                mapOf(segment.key to buildPattern(context)),
                additionalProperties = AdditionalProperties.FreeForm
            )
        }
    }

    /**
     * A null result means no extra keys are allowed, and updateObject then falls through to
     * buildFallback.
     */
    private fun additionalPattern(objectPattern: JSONObjectPattern): Pattern? {
        return when (val props = objectPattern.additionalProperties) {
            is AdditionalProperties.PatternConstrained -> props.pattern
            // The AnythingPattern returned here is later expanded by dispatch into a structure
            // built from the path.
            AdditionalProperties.FreeForm -> AnythingPattern
            AdditionalProperties.NoAdditionalProperties -> null
        }
    }

    // Picks an empty container matching the next segment (or the current one when the path ends).
    private fun buildFallback(segments: PeekingIterator<PointerSegment>, fallback: PointerSegment): Pattern {
        // The current segment has already been consumed, so peek looks at the one after it. A key
        // gives an empty object and an index gives a list of empty objects. When the path ends,
        // the current segment decides the type, but applyUpdate then replaces that container with
        // the value anyway.
        val peekedValue = segments.takeIf { it.hasNext() }?.peek() ?: fallback

        return when (peekedValue) {
            is PointerSegment.KeySegment -> JSONObjectPattern(emptyMap())
            is PointerSegment.IndexSegment -> ListPattern(JSONObjectPattern(emptyMap()))
        }
    }

    /**
     * Outside callers and base-class traversal enter through here, so the end-of-path check in
     * applyUpdate always runs first.
     */
    override fun visitPattern(pattern: Pattern, value: PatternVisitorContext<PatternUpdateContext>): Pattern {
        return applyUpdate(pattern, value)
    }

    override fun visitScalar(type: ScalarType, value: PatternVisitorContext<PatternUpdateContext>): Pattern {
        return this.updateScalar(type, value)
    }

    override fun visitObject(pattern: JSONObjectPattern, value: PatternVisitorContext<PatternUpdateContext>): JSONObjectPattern {
        return this.updateObject(pattern, value)
    }

    override fun visitJsonArray(pattern: JSONArrayPattern, value: PatternVisitorContext<PatternUpdateContext>): JSONArrayPattern {
        return this.updateArray(pattern, value)
    }

    override fun visitList(pattern: ListPattern, value: PatternVisitorContext<PatternUpdateContext>): ListPattern {
        return this.updateList(pattern, value)
    }

    override fun visitAny(pattern: AnyPattern, value: PatternVisitorContext<PatternUpdateContext>): Pattern {
        return this.updateAny(pattern, value)
    }

    override fun visitEnterprise(
        wrapper: DeferredPattern2,
        value: PatternVisitorContext<PatternUpdateContext>
    ): Pattern {
        return this.updateWrapper(wrapper, value)
    }

    /**
     * Any type without a dedicated visit method falls to dispatch, which throws
     * PathConcatenationException for unsupported types.
     */
    override fun visitGeneric(pattern: Pattern, value: PatternVisitorContext<PatternUpdateContext>): Pattern {
        return dispatch(pattern, value)
    }
}
