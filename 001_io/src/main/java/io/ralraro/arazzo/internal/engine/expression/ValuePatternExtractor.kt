/*
 * Follows a parsed pointer path through a pattern tree and returns the location of the deepest
 * segment reached through something that may be absent or open: an optional or additional key, a
 * list or array index, a nullable alternative, or content with no fixed shape. It returns null
 * when no path is left or only required keys lead to its end. The class is both the
 * PatternVisitor2 and the caller: resolve checks for remaining path and hands the pattern to the
 * inherited visitPattern, the typed visit overrides route to the resolve methods, and those call
 * resolve again for each child. Paths that a pattern cannot carry raise the conversion exceptions
 * instead of returning a value.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.arazzo.internal.conversion.ArrayIndexException
import io.ralraro.arazzo.internal.conversion.ExpectedSegmentException
import io.ralraro.arazzo.internal.conversion.NoPatternAlternativeException
import io.ralraro.arazzo.internal.conversion.PathConcatenationException
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.PointerTypeMismatchException
import io.ralraro.arazzo.internal.conversion.UnknownKeysPathException
import io.ralraro.arazzo.internal.conversion.WorkflowReference
import io.ralraro.conversions.OptionalBodyPattern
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
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2
import io.ralraro.graphql.response.GraphQLScalarPattern
import io.ralraro.graphql.field.AnyJsonPattern

internal class ValuePatternExtractor(
    private val resolver: PatternDispatcher<String?, NearestOptionalContext> = PatternResolver()
) : PatternVisitor2<String?, NearestOptionalContext> {
    /**
     * Exposes the constructor's dispatcher to PatternVisitor2; the default is a PatternResolver,
     * which adds cycle prevention and picks the visit method by pattern type.
     */
    override val dispatcher: PatternDispatcher<String?, NearestOptionalContext>
        get() = resolver

    /**
     * The Resolver parameter shadows the dispatcher field also named resolver; it only seeds the
     * context, whose data starts with every segment parsed from path.
     */
    fun resolveValue(pattern: Pattern, resolver: Resolver, path: String): String? {
        val data = NearestOptionalContext(PointerSegment.parseSegments(path))
        val context = PatternVisitorContext(resolver, data)
        return resolve(pattern, context)
    }

    /**
     * An empty remaining path yields null, which a parent reads as no deeper location and replaces
     * with its own fallback. The call goes to super.visitPattern because this class's visitPattern
     * override comes back here and would recurse.
     */
    fun resolve(pattern: Pattern, context: PatternVisitorContext<NearestOptionalContext>): String? =
        if (!context.data.hasRemainingPath()) null
        else super.visitPattern(pattern, context)

    fun resolveJsonObject(pattern: JSONObjectPattern, context: PatternVisitorContext<NearestOptionalContext>): String? {
        val (segment, childPosition) = context.data.splitFirst<PointerSegment.KeySegment>()
        // Keys are looked up exactly, then in optional form, e.g. segment name tries "name" then
        // "name?", and only then through additionalProperties; an unknown key with none of these
        // throws listing the known keys.
        val exactPattern = pattern.pattern[segment.key]
        val optionalPattern = pattern.pattern[segment.key.optionalKey()]
        val matchedPattern = exactPattern ?: optionalPattern ?: additionalPattern(pattern)
            ?: throw UnknownKeysPathException(segment, pattern.pattern.keys)
        // Only an optional or additional key makes this segment a candidate location; a deeper
        // location from the child still wins over it.
        val fallback = segment.location.takeIf { exactPattern == null }
        return resolve(matchedPattern, context.copy(data = childPosition)) ?: fallback
    }

    fun resolveList(pattern: ListPattern, context: PatternVisitorContext<NearestOptionalContext>): String {
        val (segment, childPosition) = context.data.splitFirst<PointerSegment.IndexSegment>()
        // All list elements share one pattern, so the index is not checked, and its location is
        // returned when nothing deeper is found.
        val matched = resolve(pattern.pattern, context.copy(data = childPosition))
        return matched ?: segment.location
    }

    fun resolveJsonArray(pattern: JSONArrayPattern, context: PatternVisitorContext<NearestOptionalContext>): String {
        val (segment, childPosition) = context.data.splitFirst<PointerSegment.IndexSegment>()
        // Positional arrays hold one pattern per index; a negative or too large index throws with
        // the array's size.
        val matchedPattern = pattern.pattern.getOrNull(segment.index)
            ?: throw ArrayIndexException(segment, pattern.pattern.size)
        val matched = resolve(matchedPattern, context.copy(data = childPosition))
        return matched ?: segment.location
    }

    fun resolveAny(pattern: AnyPattern, context: PatternVisitorContext<NearestOptionalContext>): String? =
        resolveAlternatives(pattern.pattern, context)

    fun resolveScalar(pattern: ScalarType, context: PatternVisitorContext<NearestOptionalContext>): String? {
        // A scalar has no children, so a segment left to follow is an error naming the scalar's
        // class; orEmpty covers classes without a simple name, such as anonymous ones.
        if (context.data.hasRemainingPath()) {
            val step = firstStep(context.data)
            throw WorkflowReference(step, pattern::class.simpleName.orEmpty())
        }
        return null
    }

    /**
     * Defers to PatternVisitor2's own handling of DeferredPattern2.
     */
    fun resolveEnterprise(pattern: DeferredPattern2, context: PatternVisitorContext<NearestOptionalContext>): String? =
        super.visitEnterprise(pattern, context)

    private fun resolveAlternatives(
        patterns: List<Pattern>,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? {
        // NullPattern is never tried as a branch; it only marks the whole choice as nullable.
        val nullable = NullPattern in patterns
        val result = patterns
            .filterNot { it == NullPattern }
            .asSequence()
            .map { pattern ->
                runCatching { resolve(pattern, context) }
                    .onFailure { logger.debug(it) }
            }
            .firstOrNull { it.isSuccess }
        // Reached when every branch threw or no branch is left, e.g. a choice holding only
        // NullPattern.
        if (result == null) {
            val step = firstStep(context.data)
            throw NoPatternAlternativeException(step.source)
        }
        val value = result.getOrNull()
        if (value != null) return value
        // A nullable choice with path still to follow makes the current position itself a possibly
        // absent point.
        return if (nullable && context.data.hasRemainingPath()) context.data.currentPath else null
    }

    fun resolveFallback(pattern: Pattern, context: PatternVisitorContext<NearestOptionalContext>): String? =
        when (pattern) {
            is OptionalBodyPattern -> context.data.currentPath
                ?: context.data.nextPathKey?.lastKeyName()
            is AnyJsonPattern -> resolve(pattern.toFreeForm(), context)
            // Content with no fixed shape cannot be followed further, so the answer is the
            // location of the last requested segment, or the current path when none is left.
            AnythingPattern, is GraphQLScalarPattern -> context.data.remainingPath.lastOrNull()?.location
                ?: context.data.currentPath
            is AnyOfPattern -> resolveAlternatives(pattern.pattern, context)
            else -> throw PathConcatenationException(
                pattern::class.simpleName.orEmpty(),
                context.data.nextPathKey ?: "<current>"
            )
        }

    /**
     * The first unconsumed segment, used only in error reports; an empty remaining path throws
     * instead.
     */
    private fun firstStep(data: NearestOptionalContext): PointerSegment =
        data.remainingPath.firstOrNull()
            ?: throw ExpectedSegmentException(PointerSegment::class)

    private fun String.optionalKey(): String =
        withoutOptionality(this) + "?"

    private fun additionalPattern(pattern: JSONObjectPattern): Pattern? =
        when (val additional = pattern.additionalProperties) {
            AdditionalProperties.NoAdditionalProperties -> null
            AdditionalProperties.FreeForm -> AnythingPattern
            is AdditionalProperties.PatternConstrained -> additional.pattern
        }

    /**
     * Each override below routes a typed visit from the dispatcher to its resolve method;
     * visitPattern goes through resolve so the empty-path check runs before dispatch.
     */
    override fun visitPattern(
        pattern: Pattern,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? = resolve(pattern, context)

    override fun visitScalar(
        pattern: ScalarType,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? = resolveScalar(pattern, context)

    override fun visitObject(
        pattern: JSONObjectPattern,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? = resolveJsonObject(pattern, context)

    override fun visitList(
        pattern: ListPattern,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? = resolveList(pattern, context)

    override fun visitJsonArray(
        pattern: JSONArrayPattern,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? = resolveJsonArray(pattern, context)

    override fun visitAny(
        pattern: AnyPattern,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? = resolveAny(pattern, context)

    override fun visitGeneric(
        pattern: Pattern,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? = resolveFallback(pattern, context)

    override fun visitEnterprise(
        pattern: DeferredPattern2,
        context: PatternVisitorContext<NearestOptionalContext>
    ): String? = resolveEnterprise(pattern, context)

    /**
     * Returns the location of the second-to-last parsed segment, e.g. b's for segments a, b, c;
     * with one segment or none the result is null.
     */
    private fun String.lastKeyName(): String? =
        PointerSegment.parseSegments(this)
            .dropLast(1)
            .lastOrNull()
            ?.location

    /**
     * Consumes one segment that must be of type T, throwing when the path is used up or the
     * segment has another type; the child context gets the remaining segments and this segment's
     * location through withPath.
     */
    private inline fun <reified T : PointerSegment> NearestOptionalContext.splitFirst(): Pair<T, NearestOptionalContext> {
        val step = remainingPath.firstOrNull()
            ?: throw ExpectedSegmentException(T::class)
        if (step !is T)
            throw PointerTypeMismatchException(T::class, step)
        val childPosition = withPath(remainingPath.drop(1), step.location)
        return step to childPosition
    }
}
