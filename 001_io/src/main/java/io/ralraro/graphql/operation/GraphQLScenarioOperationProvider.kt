/*
 * Supplies a GraphQL API operation, built from a fixed operation type and name, for scenarios.
 */
package io.ralraro.graphql.operation

import io.ralraro.core.Scenario
import io.ralraro.core.ScenarioOperationProvider
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.GraphQLAPIOperation

data class GraphQLScenarioOperationProvider (
    private val operationType: String,
    private val operationName: String
) : ScenarioOperationProvider {
    /**
     * Builds the result only from the stored type and name, so every scenario passed in gets an
     * operation with the same type and name.
     */
    override fun operationFor(scenario: Scenario): APIOperation {
        return GraphQLAPIOperation(operationType, operationName)
    }
}
