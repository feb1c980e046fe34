/*
 * Holds a parsed GraphQL operation together with its root fields, each of which carries its own
 * scenario.
 */
package io.ralraro.arazzo.internal.step.graphql

import graphql.language.Document
import graphql.language.OperationDefinition
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

data class ArazzoGraphQLOperation(
    val document: String,
    val parsedDocument: Document,
    val operationDefinition: OperationDefinition,
    val rootFields: List<ArazzoGraphQLRootField>
) {
    val operationName: String?
        get() = operationDefinition.name

    /**
     * Lower-cases the enum name, for example QUERY becomes query.
     */
    val operationType: String
        get() = operationDefinition.operation.name.lowercase()

    // Resolver of the first root field, with the patterns of all root fields merged in
    val resolver: Resolver by lazy {
        // When two root fields define the same pattern name, the later field wins, because map
        // plus overwrites existing keys.
        val allPatterns = rootFields.fold(emptyMap<String, Pattern>()) { acc, rootField ->
            acc + rootField.scenario.resolver.newPatterns
        }

        // first throws if rootFields is empty.
        rootFields.first().scenario.resolver.copy(
            newPatterns = allPatterns
        )
    }
}
