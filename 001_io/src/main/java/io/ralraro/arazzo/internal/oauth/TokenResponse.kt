package io.ralraro.arazzo.internal.oauth

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

internal sealed interface TokenResponse {
    data class Success(val response: JSONObjectValue) : TokenResponse

    sealed interface ResponseFailure : TokenResponse {
        /**
         * Exhaustive over the four failure types, so a new subtype fails compilation until it gets
         * a message here.
         */
        val errorMessage: String
            get() =
                when (this) {
                    is NetworkFailure -> message
                    is InvalidResponse -> message
                    is ConfigurationFailure -> message
                    is EndpointFailure -> "OAuth2 token endpoint returned HTTP $statusCode"
                }

        data class InvalidResponse(
            val message: String,
        ) : ResponseFailure

        data class ConfigurationFailure(
            val message: String,
        ) : ResponseFailure

        data class NetworkFailure(
            val message: String,
            val cause: Throwable,
        ) : ResponseFailure

        /**
         * The message carries only the status code; any body stays in response, which may be null.
         */
        data class EndpointFailure(
            val statusCode: Int,
            val response: Value?,
        ) : ResponseFailure
    }
}
