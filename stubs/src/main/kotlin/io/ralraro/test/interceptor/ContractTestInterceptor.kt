// Stand-in for the missing shared library: io.ralraro.test.interceptor ContractTestInterceptor, InterceptResult
// (written from their callers).
package io.ralraro.test.interceptor

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue

/** What an interceptor did: [Processed] with the new value (or the failure), or [PassThrough] when it left it alone. */
sealed interface InterceptResult<out T> {
    data class Processed<T>(val value: ReturnValue<T>) : InterceptResult<T> {
        constructor(value: T) : this(HasValue(value))
    }

    object PassThrough : InterceptResult<Nothing>
}

/** Changes the request a contract test sends, and the substitution it carries forward from the response. */
interface ContractTestInterceptor {
    fun updateRequest(testScenario: Scenario, originalScenario: Scenario, httpRequest: HttpRequest, substitution: Substitution): InterceptResult<HttpRequest>
    fun updateSubstitution(testScenario: Scenario, originalScenario: Scenario, httpResponse: HttpResponse, substitution: Substitution): InterceptResult<Substitution>
}
