/*
 * Narrows a pattern tree to what a GraphQL query selected, by walking it as a PatternVisitor whose
 * context holds the Field nodes selected at the current level. visitWithFields starts the walk.
 * Object patterns are rebuilt with one property per response key, and each property is visited
 * again with the fields found inside its selection sets, which FieldExtractor gathers with the
 * help of the Document. Lists, alternatives and delegates pass the same walk down to their parts,
 * and deferred patterns are resolved through the Resolver before being visited. An empty field
 * list stops the narrowing, so an object pattern reached with no selection comes back as it was.
 */
package io.ralraro.graphql.response

import graphql.language.Document
import graphql.language.Field
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.fold.AlternativeSequencesPatternCase
import io.ralraro.core.pattern.fold.AnyOfPatternCase
import io.ralraro.core.pattern.fold.ConstantPatternCase
import io.ralraro.core.pattern.fold.DeferredPatternCase
import io.ralraro.core.pattern.fold.DelegatedPatternCase
import io.ralraro.core.pattern.fold.IndexedListPatternCase
import io.ralraro.core.pattern.fold.ObjectPatternCase
import io.ralraro.core.pattern.fold.ObjectPropertyPattern
import io.ralraro.core.pattern.fold.OneOfPatternCase
import io.ralraro.core.pattern.fold.OpaquePatternCase
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.pattern.fold.RepeatedListPatternCase
import io.ralraro.core.pattern.fold.ScalarPatternCase
import io.ralraro.core.pattern.fold.TextPatternCase
import io.ralraro.core.pattern.fold.XmlElementPatternCase
import io.ralraro.graphql.extensions.FieldExtractor

internal class GraphQLPatternVisitor(
    private val document: Document,
    private val resolver: Resolver,
) : PatternVisitor<GraphQLSelectionContext, Pattern> {

    /**
     * With no fields in the root context, an object pattern visited from the root comes back
     * unchanged from objectProperties.
     */
    override val rootContext: GraphQLSelectionContext = GraphQLSelectionContext(emptyList())

    fun visitWithFields(pattern: Pattern, fields: List<Field>): Pattern =
        pattern.accept(this, GraphQLSelectionContext(fields)) as Pattern

    override fun opaque(pattern: OpaquePatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        pattern.pattern

    override fun objectProperties(pattern: ObjectPatternCase<out Pattern, GraphQLSelectionContext>): Pattern {
        if (pattern.context.fields.isEmpty()) {
            return pattern.pattern
        }

        // Fields are grouped by response key, which is the alias if set and otherwise the name:
        // `a: user` and `user` give keys a and user, while two plain `user` fields share one group
        // and their sub-selections are merged. The map keeps insertion order, so properties follow
        // the order in which keys first appear.
        val fieldGroups = mutableMapOf<String, MutableList<Field>>()
        pattern.context.fields.forEach { field ->
            val key = field.alias ?: field.name
            fieldGroups.computeIfAbsent(key) { mutableListOf() }.add(field)
        }

        // A group whose field name the object pattern does not know yields null and is dropped
        // from the rebuilt object.
        val properties = fieldGroups.mapNotNull { (aliasOrName, fields) ->
            val firstField = fields.first()
            val fieldName = firstField.name
            // __typename is the only unknown field that is kept, and it is typed as a plain
            // string.
            val basePattern = pattern.patternForProperty(fieldName) ?: run {
                if (firstField.name == "__typename") {
                    StringPattern()
                } else {
                    return@mapNotNull null
                }
            }
            // Only fields with the first field's name feed the nested selection, so a key shared
            // by `x: a` and `x: b` takes its sub-fields from a alone.
            val nestedFields = fields
                .filter { it.name == firstField.name }
                .flatMap { field ->
                    val selectionSet = field.selectionSet ?: return@flatMap emptyList()
                    FieldExtractor.collectFieldsFromDocument(selectionSet, document)
                }
            // Fields without selection sets, such as scalars, give an empty list and keep the base
            // pattern as it is.
            val propertyPattern = if (nestedFields.isNotEmpty()) {
                basePattern.accept(this, GraphQLSelectionContext(nestedFields)) as Pattern
            } else {
                basePattern
            }
            // The required flag is looked up by field name, not by alias. When no property
            // matches, as for a synthesized __typename, the key is required.
            val originalProperty = pattern.properties.firstOrNull { it.name == firstField.name }
            ObjectPropertyPattern(
                aliasOrName,
                propertyPattern,
                originalProperty?.required ?: true
            )
        }

        return pattern.rebuild(properties)
    }

    /**
     * Unlike objectProperties, this matches fields by name only and merges the sub-selections of
     * every match, ignoring aliases.
     */
    override fun contextForProperty(currentContext: GraphQLSelectionContext, name: String): GraphQLSelectionContext {
        val nestedFields = currentContext.fields
            .filter { it.name == name }
            .flatMap { field ->
                val selectionSet = field.selectionSet ?: return@flatMap emptyList()
                FieldExtractor.collectFieldsFromDocument(selectionSet, document)
            }
        return currentContext.copy(fields = nestedFields)
    }

    override fun indexedList(pattern: IndexedListPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        pattern.rebuild(pattern.projectItems(this))

    /**
     * A repeated list has a single item pattern, projected through index 0.
     */
    override fun repeatedList(pattern: RepeatedListPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        pattern.rebuild(pattern.projectItem(this, 0) as Pattern)

    override fun oneOf(pattern: OneOfPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        pattern.rebuild(pattern.projectAlternatives(this))

    override fun anyOf(pattern: AnyOfPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        pattern.rebuild(pattern.projectAlternatives(this))

    /**
     * If the projected delegate cannot be rewrapped, the delegated pattern is returned
     * unprojected.
     */
    override fun delegated(pattern: DelegatedPatternCase<out Pattern, out Pattern, GraphQLSelectionContext>): Pattern =
        pattern.rewrapProjected(pattern.projectDelegate(this) as Pattern) ?: pattern.pattern

    override fun deferred(pattern: DeferredPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        pattern.resolveAndVisit(this, resolver) as Pattern

    /**
     * This and the remaining overrides keep the default PatternVisitor behaviour and only cast the
     * result to Pattern or to the context type.
     */
    override fun scalar(pattern: ScalarPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        super.scalar(pattern) as Pattern

    override fun text(pattern: TextPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        super.text(pattern) as Pattern

    override fun constant(pattern: ConstantPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        super.constant(pattern) as Pattern

    override fun alternativeSequences(
        pattern: AlternativeSequencesPatternCase<out Pattern, GraphQLSelectionContext>
    ): Pattern =
        super.alternativeSequences(pattern) as Pattern

    override fun xmlElement(pattern: XmlElementPatternCase<out Pattern, GraphQLSelectionContext>): Pattern =
        super.xmlElement(pattern) as Pattern

    override fun contextForIndex(currentContext: GraphQLSelectionContext, index: Int): GraphQLSelectionContext =
        super.contextForIndex(currentContext, index) as GraphQLSelectionContext

    override fun contextForAlternative(currentContext: GraphQLSelectionContext, index: Int): GraphQLSelectionContext =
        super.contextForAlternative(currentContext, index) as GraphQLSelectionContext

    override fun contextForXmlChild(currentContext: GraphQLSelectionContext, index: Int): GraphQLSelectionContext =
        super.contextForXmlChild(currentContext, index) as GraphQLSelectionContext

    override fun contextForXmlAttribute(currentContext: GraphQLSelectionContext, name: String): GraphQLSelectionContext =
        super.contextForXmlAttribute(currentContext, name) as GraphQLSelectionContext
}
