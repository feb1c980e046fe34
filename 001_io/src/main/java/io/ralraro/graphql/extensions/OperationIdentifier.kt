/*
 * Names a GraphQL operation by type plus name.
 */
package io.ralraro.graphql.extensions

data class GraphQLOperationIdentifier(val operationType: String, val operationName: String) {
    val qualifiedName: String = "$operationType.$operationName"

    /**
     * Parses "a.b.c" as type a, name c; with no dot both parts equal the whole string.
     */
    constructor(qualifiedName: String): this(qualifiedName.split(".").first(), qualifiedName.split(".").last())
}
