// Stand-in for the missing shared library: io.ralraro.core.pattern.fold (PatternVisitor and its cases)
// (written from its callers).
package io.ralraro.core.pattern.fold

import io.ralraro.core.KeyWithPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.Discriminator
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.SubSchemaCompositePattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.Value

/**
 * Folds over a pattern: Pattern.accept hands the pattern to the case that fits its shape. scalar,
 * text, constant, alternativeSequences and xmlElement fall back to opaque when not overridden.
 */
interface PatternVisitor<C, R> {
    val rootContext: C

    fun opaque(case: OpaquePatternCase<out Pattern, C>): R
    fun objectProperties(case: ObjectPatternCase<out Pattern, C>): R
    fun indexedList(case: IndexedListPatternCase<out Pattern, C>): R
    fun repeatedList(case: RepeatedListPatternCase<out Pattern, C>): R
    fun oneOf(case: OneOfPatternCase<out Pattern, C>): R
    fun anyOf(case: AnyOfPatternCase<out Pattern, C>): R
    fun delegated(case: DelegatedPatternCase<out Pattern, out Pattern, C>): R
    fun deferred(case: DeferredPatternCase<out Pattern, C>): R

    fun scalar(case: ScalarPatternCase<out Pattern, C>): R = opaque(OpaquePatternCase(case.pattern, case.context))
    fun text(case: TextPatternCase<out Pattern, C>): R = opaque(OpaquePatternCase(case.pattern, case.context))
    fun constant(case: ConstantPatternCase<out Pattern, C>): R = opaque(OpaquePatternCase(case.pattern, case.context))
    fun alternativeSequences(case: AlternativeSequencesPatternCase<out Pattern, C>): R =
        opaque(OpaquePatternCase(case.pattern, case.context))
    fun xmlElement(case: XmlElementPatternCase<out Pattern, C>): R = opaque(OpaquePatternCase(case.pattern, case.context))

    fun contextForProperty(currentContext: C, name: String): C = currentContext
    fun contextForIndex(currentContext: C, index: Int): C = currentContext
    fun contextForAlternative(currentContext: C, index: Int): C = currentContext
    fun contextForXmlChild(currentContext: C, index: Int): C = currentContext
    fun contextForXmlAttribute(currentContext: C, name: String): C = currentContext
}

data class PatternAndResolver(val pattern: Pattern, val resolver: Resolver)

data class ObjectPropertyPattern(val name: String, val pattern: Pattern, val required: Boolean = true)

/** The pattern being visited and the visitor's context at that point. */
sealed class PatternCase<P : Pattern, C>(val pattern: P, val context: C) {
    /** The pattern (and resolver) for the named property of a value matched against this pattern. */
    fun patternAndResolverForProperty(name: String, value: Value, resolver: Resolver): PatternAndResolver =
        propertyPatternOf(pattern, name, value, resolver)

    /** The pattern (and resolver) for one item of an array matched against this pattern. */
    fun patternAndResolverForArrayItem(value: Value, resolver: Resolver): PatternAndResolver =
        itemPatternOf(pattern, value, resolver)
}

internal fun propertyPatternOf(pattern: Pattern, name: String, value: Value, resolver: Resolver): PatternAndResolver =
    when (val resolved = resolvedHop(pattern, resolver)) {
        is JSONObjectPattern -> {
            val key = resolved.pattern.keys.firstOrNull { it.removeSuffix("?") == name }
            val propertyPattern = key?.let { resolved.pattern.getValue(it) }
                ?: resolved.additionalPropertiesPattern()
                ?: AnythingPattern
            PatternAndResolver(propertyPattern, resolver.updateLookupPath(resolved.typeAlias, KeyWithPattern(name, propertyPattern)))
        }
        is SubSchemaCompositePattern -> {
            val chosen = resolved.pattern.map { resolvedHop(it, resolver) }.firstOrNull { alternative ->
                alternative is JSONObjectPattern && alternative.pattern.keys.any { it.removeSuffix("?") == name }
            }
            chosen?.let { propertyPatternOf(it, name, value, resolver) } ?: PatternAndResolver(AnythingPattern, resolver)
        }
        else -> PatternAndResolver(AnythingPattern, resolver)
    }

internal fun itemPatternOf(pattern: Pattern, value: Value, resolver: Resolver): PatternAndResolver =
    when (val resolved = resolvedHop(pattern, resolver)) {
        is ListPattern -> PatternAndResolver(resolved.pattern, resolver.updateLookupPathForArrayItem(resolved, resolved.pattern))
        is JSONArrayPattern -> PatternAndResolver(resolved.pattern.firstOrNull() ?: AnythingPattern, resolver)
        else -> PatternAndResolver(AnythingPattern, resolver)
    }

class OpaquePatternCase<P : Pattern, C>(pattern: P, context: C) : PatternCase<P, C>(pattern, context)

class ScalarPatternCase<P : Pattern, C>(pattern: P, context: C) : PatternCase<P, C>(pattern, context)

class TextPatternCase<P : Pattern, C>(pattern: P, context: C) : PatternCase<P, C>(pattern, context)

class ConstantPatternCase<P : Pattern, C>(pattern: P, context: C) : PatternCase<P, C>(pattern, context)

class AlternativeSequencesPatternCase<P : Pattern, C>(pattern: P, context: C) : PatternCase<P, C>(pattern, context)

class XmlElementPatternCase<P : Pattern, C>(pattern: P, context: C) : PatternCase<P, C>(pattern, context)

class ObjectPatternCase<P : Pattern, C>(
    pattern: P,
    context: C,
    val properties: List<ObjectPropertyPattern>,
    private val rebuilder: (List<ObjectPropertyPattern>) -> Pattern,
) : PatternCase<P, C>(pattern, context) {
    fun patternForProperty(name: String): Pattern? = properties.firstOrNull { it.name == name }?.pattern

    fun rebuild(properties: List<ObjectPropertyPattern>): Pattern = rebuilder(properties)
}

class IndexedListPatternCase<P : Pattern, C>(
    pattern: P,
    context: C,
    val items: List<Pattern>,
    private val rebuilder: (List<Pattern>) -> Pattern,
) : PatternCase<P, C>(pattern, context) {
    fun <R> projectItems(visitor: PatternVisitor<C, R>): List<R> =
        items.mapIndexed { index, item -> item.accept(visitor, visitor.contextForIndex(context, index)) }

    fun patternAndResolverForIndex(index: Int, resolver: Resolver): PatternAndResolver? =
        items.getOrNull(index)?.let { PatternAndResolver(it, resolver.updateLookupPathForArrayItem(pattern, it)) }

    fun rebuild(items: List<Pattern>): Pattern = rebuilder(items)
}

class RepeatedListPatternCase<P : Pattern, C>(
    pattern: P,
    context: C,
    val itemPattern: Pattern,
    private val rebuilder: (Pattern) -> Pattern,
) : PatternCase<P, C>(pattern, context) {
    fun resolverForItem(resolver: Resolver): Resolver = resolver.updateLookupPathForArrayItem(pattern, itemPattern)

    fun <R> projectItem(visitor: PatternVisitor<C, R>, index: Int): R =
        itemPattern.accept(visitor, visitor.contextForIndex(context, index))

    fun rebuild(itemPattern: Pattern): Pattern = rebuilder(itemPattern)
}

/** Shared by oneOf and anyOf: a choice between alternatives. */
sealed class ChoicePatternCase<P : Pattern, C>(
    pattern: P,
    context: C,
    val alternatives: List<Pattern>,
    val discriminator: Discriminator?,
    private val rebuilder: (List<Pattern>) -> Pattern,
) : PatternCase<P, C>(pattern, context) {
    /** The first alternative the value matches (the one its discriminator names, when there is one). */
    fun choosePatternAndResolver(value: Value, resolver: Resolver): PatternAndResolver? {
        discriminator?.let { d ->
            d.alternativeFor(value, alternatives, resolver)?.let { return PatternAndResolver(it, resolver) }
        }
        return alternatives.firstOrNull { it.matches(value, resolver).isSuccess() }?.let { PatternAndResolver(it, resolver) }
    }

    fun <R> projectAlternatives(visitor: PatternVisitor<C, R>): List<R> =
        alternatives.mapIndexed { index, alternative -> alternative.accept(visitor, visitor.contextForAlternative(context, index)) }

    fun rebuild(alternatives: List<Pattern>): Pattern = rebuilder(alternatives)
}

class OneOfPatternCase<P : Pattern, C>(
    pattern: P,
    context: C,
    alternatives: List<Pattern>,
    discriminator: Discriminator?,
    rebuilder: (List<Pattern>) -> Pattern,
) : ChoicePatternCase<P, C>(pattern, context, alternatives, discriminator, rebuilder)

class AnyOfPatternCase<P : Pattern, C>(
    pattern: P,
    context: C,
    alternatives: List<Pattern>,
    discriminator: Discriminator?,
    rebuilder: (List<Pattern>) -> Pattern,
) : ChoicePatternCase<P, C>(pattern, context, alternatives, discriminator, rebuilder)

/** A wrapper pattern around a delegate; rewrap builds the wrapper again around a new delegate. */
class DelegatedPatternCase<W : Pattern, D : Pattern, C>(
    wrapper: W,
    context: C,
    val delegate: D,
    val delegateType: Class<D>,
    private val rewrap: (Pattern) -> Pattern,
) : PatternCase<W, C>(wrapper, context) {
    fun <R> projectDelegate(visitor: PatternVisitor<C, R>): R = delegate.accept(visitor, context)

    /** The wrapper around the projected pattern, or null when the projection is not of the delegate's type. */
    fun rewrapProjected(projected: Pattern): Pattern? =
        if (delegateType.isInstance(projected)) rewrap(projected) else null
}

/** A reference such as "(Person)" that the resolver turns into a pattern. */
class DeferredPatternCase<P : Pattern, C>(pattern: P, context: C) : PatternCase<P, C>(pattern, context) {
    fun <R> resolveAndVisit(visitor: PatternVisitor<C, R>, resolver: Resolver): R =
        resolver.withCyclePrevention(pattern) { cycleResolver ->
            resolvedHop(pattern, cycleResolver).accept(visitor, context)
        }
}
