/*
 * Represents the outcome of OpenID Connect discovery as either a token endpoint URL or one of six
 * typed failures. Callers match on the sealed subtypes, and any failure can be turned into
 * readable text through describe.
 */
package io.ralraro.arazzo.internal.openid.discovery

import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod
import io.ralraro.arazzo.internal.auth.GrantType
import io.ralraro.core.value.Value

sealed interface DiscoveryResult {
    data class Success(val tokenEndpoint: String) : DiscoveryResult

    sealed interface DiscoveryError : DiscoveryResult {
        /**
         * Builds its text with an exhaustive when over the sealed subtypes, so adding a failure
         * type fails compilation until a branch is added here.
         */
        val describe: String
            get() = when (this) {
                is ConfigurationFailure -> message
                is NetworkFailure -> message
                is EndpointFailure -> "OpenID Connect discovery endpoint returned HTTP $statusCode"
                is InvalidMetadata -> message
                is UnsupportedClientAuthentication -> "OpenID Provider does not support '${method.value}' token endpoint authentication"
                is UnsupportedGrantType -> "OpenID Provider does not support '${grantType.value}'"
            }

        data class ConfigurationFailure(val message: String) : DiscoveryError

        /**
         * describe shows only message, so cause is reachable only by matching on this type.
         */
        data class NetworkFailure(val message: String, val cause: Throwable) : DiscoveryError

        /**
         * describe uses only statusCode, so 404 yields "OpenID Connect discovery endpoint returned
         * HTTP 404". The optional parsed response body is kept only for callers that inspect it.
         */
        data class EndpointFailure(
            val statusCode: Int,
            val response: Value?,
        ) : DiscoveryError

        data class InvalidMetadata(val message: String) : DiscoveryError

        data class UnsupportedGrantType(val grantType: GrantType) : DiscoveryError

        data class UnsupportedClientAuthentication(
            val method: ClientAuthenticationMethod,
        ) : DiscoveryError
    }
}
