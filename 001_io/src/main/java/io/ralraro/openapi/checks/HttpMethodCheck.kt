/*
 * Rejects a scenario whose method is not one of seven upper-case HTTP verbs by returning a
 * message, or returns null to accept it.
 */
package io.ralraro.openapi.checks

import io.ralraro.core.Scenario

class HttpMethodCheck : ScenarioCheck {
    private val allowedMethods = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS")

    override fun validate(scenario: Scenario): String? {
        // The match is case-sensitive, so "get" fails.
        return if (scenario.method !in allowedMethods) {
            "Invalid HTTP method ${scenario.method} in path ${scenario.path}. Supported methods are: ${allowedMethods.joinToString(", ")}"
        } else {
            null
        }
    }
}
