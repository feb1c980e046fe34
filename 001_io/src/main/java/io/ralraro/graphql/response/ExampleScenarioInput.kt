package io.ralraro.graphql.response

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * A query read for matching: its operation type, its first top-level field, that field's
 * arguments as a JSON object (the request body to check) and the fields selected under it.
 */
data class ExampleScenarioInput(
    val operationType: String,
    val fieldName: String,
    val requestBody: Value,
    val selectedFields: List<GraphQLField>,
) {
    companion object {
        fun parseQuery(query: String): ExampleScenarioInput {
            val operation = GraphQLOperationFactory.parse(query)
            val field = operation.fields.firstOrNull()
            return ExampleScenarioInput(
                operationType = operation.operationType,
                fieldName = field?.name ?: "",
                requestBody = JSONObjectValue(field?.arguments ?: emptyMap()),
                selectedFields = field?.children ?: emptyList()
            )
        }
    }
}
