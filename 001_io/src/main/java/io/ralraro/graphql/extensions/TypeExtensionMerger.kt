/*
 * Builds merged views of a GraphQL schema document, in which each base type definition also
 * carries the fields, enum values, input fields or union members from its matching "extend"
 * definitions. Each merged view is recomputed from the document on every access and nothing is
 * cached. The operation names from the schema definitions decide which merged object types count
 * as operation types and which do not.
 */
package io.ralraro.graphql.extensions

import graphql.language.Document
import graphql.language.EnumTypeDefinition
import graphql.language.EnumTypeExtensionDefinition
import graphql.language.EnumValueDefinition
import graphql.language.FieldDefinition
import graphql.language.InputObjectTypeDefinition
import graphql.language.InputObjectTypeExtensionDefinition
import graphql.language.InputValueDefinition
import graphql.language.InterfaceTypeDefinition
import graphql.language.InterfaceTypeExtensionDefinition
import graphql.language.ObjectTypeDefinition
import graphql.language.ObjectTypeExtensionDefinition
import graphql.language.ScalarTypeDefinition
import graphql.language.SchemaDefinition
import graphql.language.TypeName
import graphql.language.UnionTypeDefinition
import graphql.language.UnionTypeExtensionDefinition
import io.ralraro.core.utilities.capitalizeFirstChar

// Folds the "extend ..." definitions of a schema document into their base type definitions.
internal class TypeExtensionMerger(private val document: Document) {
    private val schemaDefinitions = document.definitions.filterIsInstance<SchemaDefinition>()

    /**
     * Maps an operation word such as "query" to the type name that the schema definition gives it.
     * Entries whose type name is null are dropped. The three defaults are used only when the
     * document has no schema definition at all, so a schema that declares only query yields a map
     * with no mutation entry.
     */
    val operationTypeNames = schemaDefinitions
        .flatMap { it.operationTypeDefinitions }
        .mapNotNull { it.name to (it.typeName.name ?: return@mapNotNull null) }
        .toMap()
        .let { if (schemaDefinitions.isNotEmpty()) { it } else { defaultOperationTypeNames } }

    /**
     * Falls back to capitalizeFirstChar on the operation word when operationTypeNames has no
     * "query" key.
     */
    val queryOperationName
        get() = operationTypeNames["query"] ?: "query".capitalizeFirstChar()

    val mutationOperationName
        get() = operationTypeNames["mutation"] ?: "mutation".capitalizeFirstChar()

    /**
     * Reverses the lookup to go from type name to operation word, and covers only query and
     * mutation. If both resolve to the same type name, mapOf keeps a single entry whose value is
     * "mutation".
     */
    val operationTypeMap
        get() = mapOf(
            queryOperationName to "query", mutationOperationName to "mutation"
        )

    /**
     * Holds the merged object types whose names are not keys of operationTypeMap;
     * operationObjectTypes below holds the remaining ones.
     */
    val nonOperationObjectTypes
        get() = operationTypeMap.let { types -> mergedObjectTypes().filter { it.name !in types.keys } }

    /**
     * Extensions are grouped by type name so that each base type can pick up all of its
     * extensions. An extension whose name has no base definition never appears in the result.
     */
    fun mergedObjectTypes(): List<ObjectTypeDefinition> {
        val objectTypeExtensions =
            document.definitions.filterIsInstance<ObjectTypeExtensionDefinition>().groupBy { it.name }
        val objectTypeDefinitions =
            document.definitions.filterIsInstance<ObjectTypeDefinition>().filter { it !is ObjectTypeExtensionDefinition }

        return objectTypeDefinitions.map { type ->
            type.transform {
                val extensions = objectTypeExtensions[type.name].orEmpty()
                val extendingFields = extensions.flatMap { it.fieldDefinitions }
                mergeObjectFields(type, extendingFields, it)
            }
        }
    }

    /**
     * Rebuilds every merged object type on each call and returns the first one with an exactly
     * matching name, or null.
     */
    fun findObjectType(name: String) =
        mergedObjectTypes().firstOrNull { it.name == name }

    /**
     * Returns the scalar definition nodes as they stand; no merging step is applied.
     */
    fun getScalarTypes() =
        document.definitions.filterIsInstance<ScalarTypeDefinition>()

    /**
     * Follows the same grouping and filtering pattern as mergedObjectTypes, applied to enum
     * values.
     */
    val mergedEnumTypes: List<EnumTypeDefinition>
        get() {
            val enumTypeExtensions =
                document.definitions.filterIsInstance<EnumTypeExtensionDefinition>().groupBy { it.name }
            val enumTypeDefinitions =
                document.definitions.filterIsInstance<EnumTypeDefinition>().filter { it !is EnumTypeExtensionDefinition }
            return enumTypeDefinitions.map { type ->
                type.transform {
                    val extensions = enumTypeExtensions[type.name].orEmpty()
                    val extendingFields = extensions.flatMap { it.enumValueDefinitions }
                    mergeEnumValues(type, extendingFields, it)
                }
            }
        }

    /**
     * Follows the same pattern for input object fields; the filter again keeps extension nodes out
     * of the base list.
     */
    val mergedInputObjectTypes: List<InputObjectTypeDefinition>
        get() {
            val inputObjectTypeExtensions =
                document.definitions.filterIsInstance<InputObjectTypeExtensionDefinition>().groupBy { it.name }
            val inputObjectTypeDefinitions =
                document.definitions.filterIsInstance<InputObjectTypeDefinition>()
                    .filter { it !is InputObjectTypeExtensionDefinition }

            return inputObjectTypeDefinitions.map { type ->
                type.transform {
                    val extensions = inputObjectTypeExtensions[type.name].orEmpty()
                    val extendingFields = extensions.flatMap { it.inputValueDefinitions }
                    mergeInputFields(type, extendingFields, it)
                }
            }
        }

    /**
     * Follows the same pattern for union member types, keeping members in document order.
     */
    val mergedUnionTypes: List<UnionTypeDefinition>
        get() {
            val unionTypeExtensions =
                document.definitions.filterIsInstance<UnionTypeExtensionDefinition>().groupBy { it.name }
            val unionTypeDefinitions =
                document.definitions.filterIsInstance<UnionTypeDefinition>().filter { it !is UnionTypeExtensionDefinition }

            return unionTypeDefinitions.map { type ->
                type.transform {
                    val extensions = unionTypeExtensions[type.name].orEmpty()
                    val extendingFields = extensions.flatMap { it.memberTypes }
                    mergeUnionMembers(type, extendingFields, it)
                }
            }
        }

    val operationObjectTypes
        get() = operationTypeMap.let { types -> mergedObjectTypes().filter { it.name in types.keys } }

    /**
     * operationTypeMap is read once before merging, so each interface is checked against the same
     * key set.
     */
    val nonOperationInterfaceTypes: List<InterfaceTypeDefinition>
        get() {
            val operationTypes = operationTypeMap

            val interfaceTypeExtensions =
                document.definitions.filterIsInstance<InterfaceTypeExtensionDefinition>().groupBy { it.name }
            val interfaceTypeDefinitions =
                document.definitions.filterIsInstance<InterfaceTypeDefinition>().filter { it !is InterfaceTypeExtensionDefinition }

            val mergedInterfaceTypes: List<InterfaceTypeDefinition> =
                interfaceTypeDefinitions.map { type ->
                    type.transform {
                        val extensions = interfaceTypeExtensions[type.name].orEmpty()
                        val extendingFields = extensions.flatMap { it.fieldDefinitions }
                        mergeInterfaceFields(type, extendingFields, it)
                    }
                }

            // Leaves out any interface whose name matches the query or mutation type name.
            return mergedInterfaceTypes.filter { it.name !in operationTypes.keys }
        }

    /**
     * Sets the builder's field list to the base fields followed by the extension fields in
     * document order. Duplicates are kept, so a base with fields a, b and an extension with b, c
     * gives a, b, b, c.
     */
    private fun mergeObjectFields(
        type: ObjectTypeDefinition,
        extendingFields: List<FieldDefinition>,
        it: ObjectTypeDefinition.Builder
    ) {
        it.fieldDefinitions(
            type.fieldDefinitions.plus(
                extendingFields
            )
        )
    }

    /**
     * Appends the enum values from extensions after the base values; repeated names are not
     * removed.
     */
    private fun mergeEnumValues(
        type: EnumTypeDefinition,
        extendingFields: List<EnumValueDefinition>,
        it: EnumTypeDefinition.Builder
    ) {
        it.enumValueDefinitions(
            type.enumValueDefinitions.plus(
                extendingFields
            )
        )
    }

    /**
     * Appends the input fields from extensions after the base input fields.
     */
    private fun mergeInputFields(
        type: InputObjectTypeDefinition,
        extendingFields: List<InputValueDefinition>,
        it: InputObjectTypeDefinition.Builder
    ) {
        it.inputValueDefinitions(
            type.inputValueDefinitions.plus(
                extendingFields
            )
        )
    }

    /**
     * Appends the extension member types after the base members, without removing duplicates.
     */
    private fun mergeUnionMembers(
        type: UnionTypeDefinition,
        extendingFields: List<graphql.language.Type<*>>,
        it: UnionTypeDefinition.Builder
    ) {
        it.memberTypes(
            type.memberTypes.plus(
                extendingFields
            )
        )
    }

    /**
     * Writes the combined base and extension field list into the interface builder through its
     * definitions setter.
     */
    private fun mergeInterfaceFields(
        type: InterfaceTypeDefinition,
        extendingFields: List<FieldDefinition>,
        it: InterfaceTypeDefinition.Builder
    ) {
        it.definitions(
            type.fieldDefinitions.plus(
                extendingFields
            )
        )
    }

    companion object {
        /**
         * Used only when the document contains no schema definition; it also includes
         * subscription, which operationTypeMap does not read.
         */
        private val defaultOperationTypeNames = mapOf(
            "query" to "query".capitalizeFirstChar(),
            "mutation" to "mutation".capitalizeFirstChar(),
            "subscription" to "subscription".capitalizeFirstChar()
        )
    }
}
