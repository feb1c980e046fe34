/*
 * Flags successful POST scenarios whose resolved response body is a JSON object without the
 * identifier key from ContractUtils.idFieldOf; any other method, status or body shape passes with
 * null.
 */
package io.ralraro.openapi.checks

import io.ralraro.core.Scenario
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.openapi.examples2.ContractUtils

class PostResponseIdCheck : ScenarioCheck {
    override fun validate(scenario: Scenario): String? {
        if (scenario.method != "POST" || !scenario.isA2xxScenario()) return null

        val responseBodyPattern = scenario.resolvedResponseBodyPattern()
        val idField = ContractUtils.idFieldOf(scenario)
        return when (responseBodyPattern) {
            is JSONObjectPattern -> {
                // idField is the identifier key, e.g. x-id-field: "customer_id" in the response body schema
                if (responseBodyPattern.pattern.keys.any { it in setOf(idField, "$idField?") })
                    return null

                """
                    Operation: ${scenario.defaultAPIDescription}, must contain '$idField' key in the response for POST requests.
                    Note - You can specify a different identifier key in the OpenAPI spec using x-id-field extension property in the response body schema.
                    """.trimIndent()
            }
            else -> null
        }
    }
}
