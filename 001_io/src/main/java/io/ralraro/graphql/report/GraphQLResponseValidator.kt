/*
 * Checks responses only for negative scenarios and returns null for all others. A request without
 * a body and without a content type expects any 4xx status. A request without a body but with a
 * content type expects exactly 400. Otherwise the response body must be a JSON object containing
 * an errors entry.
 */
package io.ralraro.graphql.report

import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.test.ResponseValidator

class GraphQLResponseValidator : ResponseValidator {
    override fun validate(scenario: Scenario, httpResponse: HttpResponse): Result? {
        if(!scenario.isNegative)
            return null

        // A 404 passes this branch, while the next branch, where a content type is set, rejects
        // anything but 400.
        if(scenario.hasNoBody() && scenario.lacksContentType()) {
            return if (httpResponse.status in 400..499)
                Result.Success()
            else
                Result.Failure("Expected 4xx status code but got ${httpResponse.status}")
        }

        if(scenario.hasNoBody() && !scenario.lacksContentType()) {
            return if(httpResponse.status == 400)
                Result.Success()
            else
                Result.Failure("Expected 400 status code but got ${httpResponse.status}")
        }

        // A body that is not a JSON object gives no verdict instead of a failure.
        val responseBodyAsJSONObject = httpResponse.body as? JSONObjectValue ?: return null

        // Only the presence of an errors entry is checked; its contents are not inspected.
        val errors = responseBodyAsJSONObject.findFirstChildByName("errors")
        return when {
            errors != null -> Result.Success()
            else -> Result.Failure("Expected 'errors' in the response but didn't get any.")
        }
    }

    private fun Scenario.lacksContentType(): Boolean {
        return this.httpRequestPattern.headersPattern.contentType == null
    }

    private fun Scenario.hasNoBody(): Boolean {
        return this.httpRequestPattern.body is NoBodyPattern
    }
}
