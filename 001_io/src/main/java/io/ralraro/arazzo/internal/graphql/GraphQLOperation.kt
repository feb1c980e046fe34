package io.ralraro.arazzo.internal.graphql

import io.ralraro.arazzo.internal.step.graphql.ArazzoGraphQLOperation

/**
 * The GraphQL operation of a step, under the name the callers use.
 */
typealias GraphQLOperation = ArazzoGraphQLOperation
