/*
 * Indexes the document's fragment definitions by name and collects the selection set's fields with
 * nothing visited yet; the object only forwards to the extension.
 */
package io.ralraro.graphql.extensions

import graphql.language.Document
import graphql.language.Field
import graphql.language.FragmentDefinition
import graphql.language.SelectionSet

fun SelectionSet.collectFieldsFromDocument(document: Document): List<Field> {
    // With duplicate fragment names, associateBy keeps the last definition.
    val fragmentDefinitions = document.definitions.filterIsInstance<FragmentDefinition>().associateBy { it.name }
    return FieldCollector(fragmentDefinitions).collectFields(this, emptySet())
}

object FieldExtractor {
    fun collectFieldsFromDocument(selectionSet: SelectionSet, document: Document): List<Field> =
        selectionSet.collectFieldsFromDocument(document)
}
