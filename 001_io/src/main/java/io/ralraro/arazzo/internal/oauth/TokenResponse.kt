/*
 * Models the outcome of a token request as a sealed hierarchy: either a success carrying the JSON
 * object body, or one of four failure kinds. Callers can match exhaustively, and every failure
 * exposes a single errorMessage.
 */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

internal sealed interface TokenResponse {
    data class ResponseSuccess(val body: JSONObjectValue) : TokenResponse

    sealed interface ResponseFailure : TokenResponse {
        /**
         * The message is derived from the variant, not stored. HttpError builds it from the status
         * code alone, so a 401 reads "OAuth2 token endpoint returned HTTP 401".
         */
        val errorMessage: String
            get() =
                when (this) {
                    is TransportError -> message
                    is InvalidResponse -> message
                    is InvalidConfig -> message
                    is HttpError -> "OAuth2 token endpoint returned HTTP $statusCode"
                }

        data class InvalidResponse(
            val message: String,
        ) : ResponseFailure

        data class InvalidConfig(
            val message: String,
        ) : ResponseFailure

        data class TransportError(
            val message: String,
            val cause: Throwable,
        ) : ResponseFailure

        /**
         * The message carries only the status code; any body stays in responseBody, which may be null.
         */
        data class HttpError(
            val statusCode: Int,
            val responseBody: Value?,
        ) : ResponseFailure
    }
}
