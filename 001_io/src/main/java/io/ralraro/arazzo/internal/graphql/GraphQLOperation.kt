package io.ralraro.arazzo.internal.graphql

import io.ralraro.arazzo.internal.step.graphql.ArazzoGraphQLOperation
import io.ralraro.arazzo.internal.step.graphql.ArazzoGraphQLRootField

/**
 * The GraphQL operation of a step and its root fields, under the names the callers use.
 */
typealias GraphQLOperation = ArazzoGraphQLOperation

typealias GraphQLRootField2 = ArazzoGraphQLRootField
