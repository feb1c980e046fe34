/*
 * Identifies one argument use by its field path and argument name.
 */
package io.ralraro.arazzo.internal.graphql2

data class GraphQLArgumentUse(
    val fieldPath: List<String>,
    val argumentName: String,
)
