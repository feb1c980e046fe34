/*
 * Parses GraphQL schema text, merges type extensions, and lists every field of each operation root
 * type as a GraphQLRootField. A field's return type is unwrapped to its named type, and the field
 * is flagged when that name is a non-operation object type, an interface or a union. fromFile only
 * reads the file and delegates to fromSpec.
 */
package io.ralraro.graphql

import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.Type
import graphql.language.TypeName
import graphql.parser.Parser
import graphql.parser.ParserOptions
import io.ralraro.graphql.extensions.TypeExtensionMerger
import java.io.File

// Token limit applied to the GraphQL parser so large schemas can be parsed
private const val maxTokens = 500_000

object GraphQLRootFields {
    fun fromFile(file: File): List<GraphQLRootField> {
        return fromSpec(file.readText())
    }

    fun fromSpec(specification: String): List<GraphQLRootField> {
        // This replaces the process-wide default parser options on every call, so the new Parser
        // below picks up the raised token limit.
        ParserOptions.setDefaultParserOptions(ParserOptions.newParserOptions().maxTokens(maxTokens).build())
        val document = Parser().parseDocument(specification)
        val merger = TypeExtensionMerger(document)
        // The names of all composite types; scalars, enums and input types are absent, so fields
        // returning them are flagged false.
        val compositeTypeNames = buildSet {
            addAll(merger.nonOperationObjectTypes.map { it.name })
            addAll(merger.nonOperationInterfaceTypes.map { it.name })
            addAll(merger.mergedUnionTypes.map { it.name })
        }

        return buildList {
            merger.operationTypeNames.forEach { (operationType, typeName) ->
                val fields = merger.findObjectType(typeName)?.fieldDefinitions.orEmpty()
                fields.forEach { field ->
                    add(
                        GraphQLRootField(
                            name = field.name,
                            operationType = operationType,
                            returnsCompositeType = field.type.resolveTypeName() in compositeTypeNames
                        )
                    )
                }
            }
        }
    }

    /**
     * Strips non-null and list wrappers down to the named type, so [User!]! resolves to User; an
     * unnamed or unknown node yields an empty string, which matches no composite type.
     */
    private fun Type<*>.resolveTypeName(): String = when (this) {
        is NonNullType -> type.resolveTypeName()
        is ListType -> type.resolveTypeName()
        is TypeName -> name.orEmpty()
        else -> ""
    }
}
