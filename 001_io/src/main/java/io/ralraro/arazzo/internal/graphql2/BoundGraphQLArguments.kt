/*
 * Bundles a GraphQL operation plan with a list of parameter-adding workflow mutations.
 */
package io.ralraro.arazzo.internal.graphql2

import io.ralraro.arazzo.internal.workflow.Mutation

data class BoundGraphQLArguments(val plan: GraphQLOperationPlan, val parameterMutations: List<Mutation.AddParameter>)
