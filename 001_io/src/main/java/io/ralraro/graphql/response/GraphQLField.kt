package io.ralraro.graphql.response

import graphql.language.Document
import graphql.language.Field
import io.ralraro.core.value.Value
import io.ralraro.graphql.extensions.collectFieldsFromDocument

/**
 * One selected field of a GraphQL query: its name, its argument values and the fields selected
 * under it (empty for a leaf field).
 */
data class GraphQLField(
    val name: String,
    val arguments: Map<String, Value> = emptyMap(),
    val children: List<GraphQLField> = emptyList()
) {
    val subFields: List<GraphQLField>
        get() = children

    val selections: List<GraphQLField>
        get() = children

    companion object {
        /**
         * Fragments are expanded from the document; argument variables resolve from variables.
         */
        fun from(field: Field, document: Document, variables: Map<String, Value> = emptyMap()): GraphQLField {
            val arguments = field.arguments.associate { it.name to GraphQLTypes.resolveValue(it.value, variables) }
            val children = field.selectionSet?.collectFieldsFromDocument(document)?.map { from(it, document, variables) }
                ?: emptyList()
            return GraphQLField(field.name, arguments, children)
        }
    }
}
