/*
 * Holds the lowercase GraphQL operation keywords as compile-time constants.
 */
package io.ralraro.graphql.extensions

class OperationTypes {
    companion object {
        const val QUERY = "query"
        const val MUTATION = "mutation"
        const val SUBSCRIPTION = "subscription"
    }
}
