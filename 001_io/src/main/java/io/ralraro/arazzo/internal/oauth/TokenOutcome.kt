package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.auth.ResolveResult

/**
 * Result of acquiring an OAuth2 token: the successful token response, or why no token was had
 * (a credential that did not resolve, or a failed token request).
 */
internal sealed interface TokenOutcome {
    data class Success(val response: TokenResponse.ResponseSuccess) : TokenOutcome

    sealed interface Failure : TokenOutcome {
        data class ResolveFailed(val failure: ResolveResult.ResolveFailure) : Failure
        data class ResponseFailed(val failure: TokenResponse.ResponseFailure) : Failure
    }
}
