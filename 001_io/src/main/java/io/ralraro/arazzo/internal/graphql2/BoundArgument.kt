/*
 * Pairs a GraphQL argument requirement with its resolved request and derives a comparable binding
 * key from both.
 */
package io.ralraro.arazzo.internal.graphql2

import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest

data class BoundArgument(val requirement: GraphQLArgumentRequirement, val resolvedRequest: ResolvedRequest) {
    /**
     * Declared in the body, so the data-class equals and hashCode of BoundArgument ignore this
     * key.
     */
    val bindingKey: GraphQLArgumentBindingKey = GraphQLArgumentBindingKey(
        type = requirement.printType(),
        resolution = resolvedRequest.resolution,
        argumentName = requirement.argumentName,
        asyncDependencies = resolvedRequest.distinctKeys
    )
}
