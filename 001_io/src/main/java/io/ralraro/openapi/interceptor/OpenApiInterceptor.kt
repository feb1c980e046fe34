/*
 * Hooks into contract tests at two points: before a request is sent, updateRequest resolves its
 * substitutions using the original scenario, and after a response arrives, updateSubstitution
 * merges the example's expected response and the actual response into the substitution store. Both
 * read rules and the resolver from originalScenario, while the example row comes only from
 * testScenario.
 */
package io.ralraro.openapi.interceptor

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.test.interceptor.ContractTestInterceptor
import io.ralraro.test.interceptor.InterceptResult

class OpenApiInterceptor : ContractTestInterceptor {
    override fun updateRequest(
        testScenario: Scenario,
        originalScenario: Scenario,
        httpRequest: HttpRequest,
        substitution: Substitution
    ): InterceptResult<HttpRequest> {
        // Resolve request substitutions for request being sent out
        val resolvedRequest = originalScenario.resolveRequestSubstitutions(httpRequest, substitution)
        return InterceptResult.Processed(resolvedRequest)
    }

    override fun updateSubstitution(
        testScenario: Scenario,
        originalScenario: Scenario,
        httpResponse: HttpResponse,
        substitution: Substitution
    ): InterceptResult<Substitution> {
        // Update the substitution store from the example's expected response and the actual response
        val scenarioStub = testScenario.exampleRow?.scenarioStub ?: return InterceptResult.PassThrough
        val response = scenarioStub.response() ?: return InterceptResult.PassThrough
        // Any exception from JSON conversion or the upsert is caught and returned as Processed
        // wrapping HasException rather than PassThrough, so the caller still sees the failure.
        return runCatching {
            val resolver = originalScenario.resolver
            val updatedSubstitution = substitution.upsertStoreUsing(response.toJSON(), httpResponse.toJSON(), resolver)
            InterceptResult.Processed(HasValue(updatedSubstitution))
        }.getOrElse { error ->
            InterceptResult.Processed(HasException<Substitution>(error))
        }
    }
}
