/*
 * Groups a field name with the request and response patterns used for that field.
 */
package io.ralraro.graphql.field

import io.ralraro.graphql.response.GraphQLRequestPattern
import io.ralraro.graphql.response.GraphQLResponsePattern

data class GraphQLFieldOperation(
    val fieldName: String,
    val requestPattern: GraphQLRequestPattern,
    val responsePattern: GraphQLResponsePattern

)
