/*
 * Walks a pattern tree alongside a value and replaces matcher templates in the value with what the
 * registered matcher resolves, returning either the rebuilt value or the first failure.
 * PatternResolver is the visitor: resolve wraps the value in a MatcherResolutionContext and calls
 * pattern.accept, which dispatches to one of the case methods. Each case method first tries
 * resolveTemplate on the current value and descends into fields, items or alternatives only when
 * that yields null. Child contexts come from withPathSegment, so the path grows by one field name
 * or index per level and is passed to matcher lookups as the diagnostic prefix. Objects and lists
 * are rebuilt from their resolved children, and any child failure ends the walk.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.Resolver
import io.ralraro.core.matchers.MatcherResolutionMode
import io.ralraro.core.pattern.Discriminator
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.fold.AnyOfPatternCase
import io.ralraro.core.pattern.fold.ConstantPatternCase
import io.ralraro.core.pattern.fold.DeferredPatternCase
import io.ralraro.core.pattern.fold.DelegatedPatternCase
import io.ralraro.core.pattern.fold.IndexedListPatternCase
import io.ralraro.core.pattern.fold.ObjectPatternCase
import io.ralraro.core.pattern.fold.OneOfPatternCase
import io.ralraro.core.pattern.fold.OpaquePatternCase
import io.ralraro.core.pattern.fold.PatternAndResolver
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.pattern.fold.RepeatedListPatternCase
import io.ralraro.core.pattern.fold.ScalarPatternCase
import io.ralraro.core.pattern.fold.TextPatternCase
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.fold.Field
import io.ralraro.core.value.fold.FieldObjectValueCase
import io.ralraro.core.value.fold.IndexedListValueCase
import io.ralraro.core.value.fold.Item
import io.ralraro.core.value.fold.XmlElementValueCase

/**
 * Visitor whose result is the resolved value; the mode and resolver given here are copied into
 * every context it creates.
 */
class PatternResolver(private val matcherResolutionMode: MatcherResolutionMode, private val resolver: Resolver) : PatternVisitor<MatcherResolutionContext, ReturnValue<Value>> {
    /**
     * Holds NullValue and empty data, unlike the contexts built by resolve, which carry the
     * caller's value and data.
     */
    override val rootContext: MatcherResolutionContext =
        MatcherResolutionContext(value = NullValue, resolver = resolver, data = JSONObjectValue(), mode = matcherResolutionMode)

    /**
     * The data object defaults to a fresh empty JSONObjectValue and travels unchanged to every
     * MatcherContext built during this walk.
     */
    fun resolve(pattern: Pattern, value: Value, data: JSONObjectValue = JSONObjectValue()): ReturnValue<Value> = pattern.accept(this,
        MatcherResolutionContext(value = value, resolver = resolver, data = data, mode = matcherResolutionMode)
    )

    /**
     * Leaf cases with nothing to descend into: a value without a resolvable template is returned
     * unchanged.
     */
    override fun scalar(spc: ScalarPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> = spc.resolveOrPass()

    override fun text(tpc: TextPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> = tpc.resolveOrPass()

    /**
     * Constant and opaque patterns go further than scalars by also visiting the value itself
     * through resolveWithValue.
     */
    override fun constant(cpc: ConstantPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> = cpc.resolveWithValue()

    override fun opaque(opc: OpaquePatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> = opc.resolveWithValue()

    override fun objectProperties(opc: ObjectPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> {
        // A template on the whole object wins, so its matcher's result replaces the object and its
        // fields are never visited.
        opc.pattern.resolveTemplate(opc.context)?.let { return it }
        // Only field-object values are walked field by field; any other value under an object
        // pattern, such as a plain string, passes through as is.
        return when (val vc = DataReferenceResolver.toValueCase(opc.context.value)) {
            is FieldObjectValueCase<*, *> -> opc.resolveFields(vc as FieldObjectValueCase<Value, Unit>)
            else -> HasValue(opc.context.value)
        }
    }

    override fun indexedList(ilpc: IndexedListPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> {
        ilpc.pattern.resolveTemplate(ilpc.context)?.let { return it }
        return when (val vc = DataReferenceResolver.toValueCase(ilpc.context.value)) {
            is IndexedListValueCase<*, *> -> ilpc.resolveItems(vc as IndexedListValueCase<Value, Unit>)
            is XmlElementValueCase<*, *> -> resolveWithValue(ilpc.pattern, ilpc.context)
            else -> HasValue(ilpc.context.value)
        }
    }

    override fun repeatedList(rlpc: RepeatedListPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> {
        rlpc.pattern.resolveTemplate(rlpc.context)?.let { return it }
        return when (val vc = DataReferenceResolver.toValueCase(rlpc.context.value)) {
            is IndexedListValueCase<*, *> -> {
                val listCase = vc as IndexedListValueCase<Value, Unit>
                // The return inside map leaves repeatedList itself, so the first failing item
                // discards all items resolved before it.
                val resolvedItems = listCase.items().map { item ->
                    val itemResolver = rlpc.resolverForItem(rlpc.context.resolver)
                    // The index becomes the path segment, so item 2 adds the segment "2" to the
                    // path used in diagnostics.
                    val itemContext = rlpc.context.withPathSegment(item.value, item.index.toString(), itemResolver)
                    when (val resolved = rlpc.itemPattern.acceptWithContext(itemContext, this)) {
                        is HasValue -> Item(item.index, resolved.value)
                        is HasFailure, is HasException -> return (resolved as ReturnFailure).cast()
                    }
                }
                HasValue(listCase.rebuild(resolvedItems))
            }
            is XmlElementValueCase<*, *> -> resolveWithValue(rlpc.pattern, rlpc.context)
            else -> HasValue(rlpc.context.value)
        }
    }

    /**
     * oneOf and anyOf share one algorithm through identically shaped resolveChoice helpers; only
     * the case type differs.
     */
    override fun oneOf(oopc: OneOfPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> = oopc.resolveChoice { value, resolver -> oopc.choosePatternAndResolver(value, resolver) }

    override fun anyOf(aopc: AnyOfPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> = aopc.resolveChoice { value, resolver -> aopc.choosePatternAndResolver(value, resolver) }

    override fun delegated(dpc: DelegatedPatternCase<out Pattern, out Pattern, MatcherResolutionContext>): ReturnValue<Value> {
        dpc.pattern.resolveTemplate(dpc.context)?.let { return it }
        // Once no template applies, the delegate pattern is projected and visited by this same
        // resolver.
        return dpc.projectDelegate(this)
    }

    override fun deferred(dpc: DeferredPatternCase<out Pattern, MatcherResolutionContext>): ReturnValue<Value> {
        dpc.pattern.resolveTemplate(dpc.context)?.let { return it }

        // The deferred pattern is obtained through the context's resolver before it is visited
        // with this resolver.
        return dpc.resolveAndVisit(this, dpc.context.resolver)
    }

    private fun ScalarPatternCase<out Pattern, MatcherResolutionContext>.resolveOrPass(): ReturnValue<Value> =
        this@PatternResolver.resolveOrPass(pattern, context)

    private fun TextPatternCase<out Pattern, MatcherResolutionContext>.resolveOrPass(): ReturnValue<Value> =
        this@PatternResolver.resolveOrPass(pattern, context)

    private fun ConstantPatternCase<out Pattern, MatcherResolutionContext>.resolveWithValue(): ReturnValue<Value> =
        this@PatternResolver.resolveWithValue(pattern, context)

    private fun OpaquePatternCase<out Pattern, MatcherResolutionContext>.resolveWithValue(): ReturnValue<Value> =
        this@PatternResolver.resolveWithValue(pattern, context)

    private fun ObjectPatternCase<out Pattern, MatcherResolutionContext>.resolveFields(vc: FieldObjectValueCase<Value, Unit>): ReturnValue<Value> {
        // Fields for which the pattern supplies no sub-pattern, such as extra properties, are kept
        // exactly as they are.
        val resolvedFields = vc.fields().map { field ->
            val patternAndResolver = patternAndResolverForProperty(field.name, field.value, context.resolver)
                ?: return@map field
            // The child context takes the resolver paired with the field's pattern, not the
            // parent's.
            val fieldContext = context.withPathSegment(field.value, field.name, patternAndResolver.resolver)
            when (val resolved = patternAndResolver.pattern.acceptWithContext(fieldContext, this@PatternResolver)) {
                is HasValue -> Field(field.name, resolved.value)
                is HasFailure, is HasException -> return (resolved as ReturnFailure).cast()
            }
        }
        // Rebuilding from the mapped list keeps field order and replaces only the resolved values.
        return HasValue(vc.rebuild(resolvedFields))
    }

    private fun IndexedListPatternCase<out Pattern, MatcherResolutionContext>.resolveItems(vc: IndexedListValueCase<Value, Unit>): ReturnValue<Value> {
        val resolvedItems = vc.items().map { item ->
            val patternAndResolver = patternAndResolverForIndex(item.index, context.resolver)
                ?: return@map item
            // Same rule as for object fields: items without a pattern for their index are kept,
            // and the first failure aborts the whole list.
            val itemContext = context.withPathSegment(item.value, item.index.toString(), patternAndResolver.resolver)
            when (val resolved = patternAndResolver.pattern.acceptWithContext(itemContext, this@PatternResolver)) {
                is HasValue -> Item(item.index, resolved.value)
                is HasFailure, is HasException -> return (resolved as ReturnFailure).cast()
            }
        }
        return HasValue(vc.rebuild(resolvedItems))
    }

    private fun OneOfPatternCase<out Pattern, MatcherResolutionContext>.resolveChoice(choose: (Value, Resolver) -> PatternAndResolver?): ReturnValue<Value> {
        // A template on the whole value is resolved before any discriminator work, and its result
        // is final.
        pattern.resolveTemplate(context)?.let { return it }

        return when (val discriminated = resolveDiscriminator(discriminator, context)) {
            is HasValue -> {
                val discriminatedContext = discriminated.value
                // The choice is made on the discriminated value, so a discriminator property
                // resolved from a template decides which alternative applies.
                val chosen = choose(discriminatedContext.value, discriminatedContext.resolver)
                // When no alternative is chosen, the value is returned with only its discriminator
                // resolved.
                chosen?.pattern
                    ?.acceptWithContext(discriminatedContext.copy(resolver = chosen.resolver), this@PatternResolver)
                    ?: HasValue(discriminatedContext.value)
            }
            is HasFailure, is HasException -> (discriminated as ReturnFailure).cast()
        }
    }

    /**
     * Identical to the oneOf version above; a change to one normally belongs in both.
     */
    private fun AnyOfPatternCase<out Pattern, MatcherResolutionContext>.resolveChoice(choose: (Value, Resolver) -> PatternAndResolver?): ReturnValue<Value> {
        pattern.resolveTemplate(context)?.let { return it }

        return when (val discriminated = resolveDiscriminator(discriminator, context)) {
            is HasValue -> {
                val discriminatedContext = discriminated.value
                val chosen = choose(discriminatedContext.value, discriminatedContext.resolver)
                chosen?.pattern
                    ?.acceptWithContext(discriminatedContext.copy(resolver = chosen.resolver), this@PatternResolver)
                    ?: HasValue(discriminatedContext.value)
            }
            is HasFailure, is HasException -> (discriminated as ReturnFailure).cast()
        }
    }

    /**
     * A null from resolveTemplate means no template or no registered matcher, and in both cases
     * the value itself is the result.
     */
    private fun resolveOrPass(pattern: Pattern, context: MatcherResolutionContext): ReturnValue<Value> = pattern.resolveTemplate(context) ?: HasValue(context.value)

    private fun resolveWithValue(pattern: Pattern, context: MatcherResolutionContext): ReturnValue<Value> {
        pattern.resolveTemplate(context)?.let { return it }

        // With no template on the value itself, the value is visited by PatternValueVisitor, and
        // every pattern and context pair it produces is passed to resolveTemplate.
        return context.value.accept(
            PatternValueVisitor(MatchContext(context = context, expectedPattern = pattern)) { resolvedPattern, resolvedContext ->
                resolvedPattern.resolveTemplate(resolvedContext)
            }
        )
    }

    // Resolves a matcher template in the discriminator property before an alternative is chosen.
    private fun resolveDiscriminator(discriminator: Discriminator?, context: MatcherResolutionContext): ReturnValue<MatcherResolutionContext> {
        // Each early return leaves the context untouched: no discriminator, a value that is not a
        // JSON object, or an absent property.
        val property = discriminator?.property ?: return HasValue(context)
        val value = context.value as? JSONObjectValue ?: return HasValue(context)
        val propertyValue = value.jsonObject[property] ?: return HasValue(context)

        if (!propertyValue.hasMatcherTemplate())
            return HasValue(context)

        // The property is resolved as a string pattern under its own path segment, so diagnostics
        // point at the property rather than the whole object.
        return context.withPathSegment(propertyValue, property).let { propertyContext ->
            when (val resolved = StringPattern().resolveTemplate(propertyContext)) {
                // No matcher found in the registry, so the template text stays in place and the
                // choice is made on it.
                null -> HasValue(context)
                is HasValue -> {
                    val resolvedValue = resolved.value
                    // A new object is built with only this property replaced; for a property
                    // "kind" resolving to "circle", every other property is carried over and the
                    // original value is left as it was.
                    HasValue(context.copy(value = JSONObjectValue(value.jsonObject + (property to resolvedValue))))
                }
                is HasFailure, is HasException -> (resolved as ReturnFailure).cast()
            }
        }
    }

    // Returns null when the value carries no matcher template.
    private fun Pattern.resolveTemplate(context: MatcherResolutionContext): ReturnValue<Value>? {
        // The cheap template check runs first, so plain values never reach the registry.
        if (!context.value.hasMatcherTemplate())
            return null

        // The current path becomes the diagnostic prefix, so matcher errors name where the
        // template sits.
        val matcherContext = MatcherContext(resolver = context.resolver, data = context.data, diagnosticPathPrefix = context.path)
        // An unknown matcher also yields null, which callers treat the same as no template;
        // otherwise the matcher resolves the value against this pattern and context, and failures
        // or exceptions are recast to the value result type.
        return Matcher.REGISTRY.lookup(context.path, context.value, matcherContext)?.let { matcherLookup ->
            matcherLookup.realise(
                hasValue = { matcher, _ -> matcher.resolveValue(this, context) },
                orFailure = { failure -> failure.cast() },
                orException = { exception -> exception.cast() }
            )
        }
    }

    /**
     * The visitor result is cast unchecked to ReturnValue<Value>, which relies on every visit
     * through this resolver returning that type.
     */
    private fun Pattern.acceptWithContext(context: MatcherResolutionContext, resolver: PatternResolver): ReturnValue<Value> =
        accept(resolver, context) as ReturnValue<Value>

}
