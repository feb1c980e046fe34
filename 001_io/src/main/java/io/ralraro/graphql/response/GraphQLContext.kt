package io.ralraro.graphql.response

import io.ralraro.core.HttpRequest

/**
 * Resolver context while a GraphQL response is generated or matched: the request and the fields
 * selected at the current level.
 */
data class GraphQLContext(
    val request: HttpRequest,
    val selections: List<GraphQLField>,
) {
    fun fields(): List<GraphQLField> = selections
}

/**
 * Builds the GraphQL context of a request: the fields selected under its first top-level field.
 */
object RequestContextFactory {
    /** A request that holds no readable GraphQL query gives null. */
    fun fromHttpRequest(httpRequest: HttpRequest): GraphQLContext? {
        val operation = runCatching { GraphQLOperationFactory.fromRequest(httpRequest) }.getOrNull() ?: return null
        return GraphQLContext(httpRequest, operation.fieldPattern)
    }
}
