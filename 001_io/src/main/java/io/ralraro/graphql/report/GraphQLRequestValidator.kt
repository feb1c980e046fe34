/*
 * Validates a GraphQL request by handing it entirely to the scenario's own request matching,
 * passing along the feature's flagsBased setting.
 */
package io.ralraro.graphql.report

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.test.RequestValidator

class GraphQLRequestValidator : RequestValidator {
    override fun validate(
        feature: Feature,
        scenario: Scenario,
        originalScenario: Scenario,
        httpRequest: HttpRequest
    ): Result {
        return scenario.matchesRequest(httpRequest, feature.flagsBased)
    }
}
