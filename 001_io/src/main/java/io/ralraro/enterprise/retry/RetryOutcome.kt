/*
 * Final result of a retried request: the accepted response, or a failure with an optional last
 * response.
 */
package io.ralraro.enterprise.retry

import io.ralraro.core.HttpResponse
import io.ralraro.core.Result

sealed interface RetryOutcome {
    data class Success(val response: HttpResponse) : RetryOutcome
    data class Failure(val failure: Result.Failure, val response: HttpResponse? = null) :
        RetryOutcome
}
