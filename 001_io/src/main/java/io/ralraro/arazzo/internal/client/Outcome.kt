/*
 * Result of one request: either an HTTP response or the raised exception.
 */
package io.ralraro.arazzo.internal.client

import io.ralraro.core.HttpResponse

sealed interface Outcome {
    data class Response(val response: HttpResponse) : Outcome
    data class TransportFailure(val exception: Exception) : Outcome
}
