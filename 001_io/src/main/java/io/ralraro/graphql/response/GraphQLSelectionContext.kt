/*
 * Holds the GraphQL fields selected at one level of a pattern walk.
 */
package io.ralraro.graphql.response

import graphql.language.Field

internal data class GraphQLSelectionContext(
    val fields: List<Field>,
)
