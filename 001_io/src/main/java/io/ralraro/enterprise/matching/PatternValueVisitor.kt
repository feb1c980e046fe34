/*
 * Walks a Value tree alongside its pattern and rebuilds it, replacing each leaf with what the
 * resolver callback returns for that leaf's pattern and resolution context. Object fields and list
 * items take their sub-pattern and resolver from OpaquePatternCase, while XML attributes and
 * children use their own deep pattern. Each step extends the path with a field name, index or
 * attribute name. Recursion goes through accept, so nested containers are handled, and the first
 * failure from any child stops the walk and is cast and returned.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.fold.OpaquePatternCase
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.XMLValue
import io.ralraro.core.value.fold.Field
import io.ralraro.core.value.fold.FieldObjectValueCase
import io.ralraro.core.value.fold.IndexedListValueCase
import io.ralraro.core.value.fold.Item
import io.ralraro.core.value.fold.OpaqueValueCase
import io.ralraro.core.value.fold.ValueVisitor
import io.ralraro.core.value.fold.XmlAttribute
import io.ralraro.core.value.fold.XmlElementValueCase
import io.ralraro.core.value.fold.XmlValueChild

class PatternValueVisitor(
    override val rootContext: MatchContext,
    private val resolver: (Pattern, MatcherResolutionContext) -> ReturnValue<Value>?,
) : ValueVisitor<MatchContext, ReturnValue<Value>> {
    override fun opaque(ovc: OpaqueValueCase<Value, MatchContext>): ReturnValue<Value> {
        // Values without a resolver result are kept unchanged
        return resolver(ovc.context.pattern, ovc.context.resolutionContext) ?: HasValue(ovc.value)
    }

    override fun fieldObject(fovc: FieldObjectValueCase<Value, MatchContext>): ReturnValue<Value> {
        val resolved = mutableListOf<Field<Value>>()

        for (field in fovc.fields()) {
            // The field's sub-pattern and resolver come from the parent pattern, looked up by
            // field name and value.
            val patternAndResolver = OpaquePatternCase(fovc.context.pattern, fovc.context.resolutionContext).patternAndResolverForProperty(
                field.name,
                field.value,
                fovc.context.resolutionContext.resolver
            )

            val nextContext = MatchContext(
                fovc.context.resolutionContext.withPathSegment(
                    field.value,
                    field.name,
                    patternAndResolver.resolver,
                ),
                patternAndResolver.pattern
            )

            // Fields are resolved in order, and the first failure returns at once, so no partly
            // resolved object is built.
            when (val value = field.value.accept(this, nextContext)) {
                is HasValue -> resolved.add(Field(field.name, value.value))
                is HasFailure,
                is HasException -> return (value as ReturnFailure).cast()
            }
        }

        // The rebuilt object is made from the resolved fields in the order they were visited.
        return HasValue(fovc.rebuild(resolved))
    }

    override fun indexedList(ilvc: IndexedListValueCase<Value, MatchContext>): ReturnValue<Value> {
        val resolved = mutableListOf<Item<Value>>()

        for (item in ilvc.items()) {
            // Items are looked up by value alone, and the index becomes the path segment, so item
            // 2 appears as "2" in the path.
            val patternAndResolver = OpaquePatternCase(ilvc.context.pattern, ilvc.context.resolutionContext).patternAndResolverForArrayItem(
                item.value,
                ilvc.context.resolutionContext.resolver,
            )

            val nextContext = MatchContext(
                ilvc.context.resolutionContext.withPathSegment(
                    item.value,
                    item.index.toString(),
                    patternAndResolver.resolver,
                ),
                patternAndResolver.pattern
            )

            when (val value = item.value.accept(this, nextContext)) {
                is HasValue -> resolved.add(Item(item.index, value.value))
                is HasFailure,
                is HasException -> return (value as ReturnFailure).cast()
            }
        }

        return HasValue(ilvc.rebuild(resolved))
    }

    override fun xmlElement(xevc: XmlElementValueCase<XMLValue, MatchContext>): ReturnValue<Value> {
        val resolvedAttributes = mutableListOf<XmlAttribute<StringValue>>()

        for (attribute in xevc.attributes()) {
            // Attributes ignore the parent pattern and use their own deep pattern, and the cast
            // assumes each attribute value is a StringValue.
            val nextContext = MatchContext(
                xevc.context.resolutionContext.withPathSegment(attribute.value, attribute.name),
                (attribute.value as StringValue).deepPattern(),
            )

            when (val value = attribute.value.accept(this, nextContext)) {
                is HasValue -> resolvedAttributes.add(XmlAttribute(attribute.name, value.value.toStringValue()))
                is HasFailure,
                is HasException -> return (value as ReturnFailure).cast()
            }
        }

        val resolvedChildren = mutableListOf<XmlValueChild<XMLValue>>()
        for (child in xevc.children()) {
            val nextContext = MatchContext(
                xevc.context.resolutionContext.withPathSegment(child.value, child.index.toString()),
                child.value.deepPattern(),
            )

            when (val value = child.value.accept(this, nextContext)) {
                is HasValue -> {
                    // The result is matched to the original child's kind: a string child becomes a
                    // string, a CDATA child becomes CDATA, and any other child needs an XMLValue
                    // result, otherwise resolution fails and names the type received.
                    val xmlValue = value.value.toXmlValue(child.value)
                        ?: return HasFailure(
                            "Expected an XML value while resolving a matcher, but got ${value.value.displayableType()}."
                        )
                    resolvedChildren.add(XmlValueChild(child.index, xmlValue))
                }
                is HasFailure,
                is HasException -> return (value as ReturnFailure).cast()
            }
        }

        // All attributes are resolved before any child, so an attribute failure ends the walk
        // before children are visited.
        return HasValue(xevc.rebuild(resolvedAttributes, resolvedChildren))
    }
}
