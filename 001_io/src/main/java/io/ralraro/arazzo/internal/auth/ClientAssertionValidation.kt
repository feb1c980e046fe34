/*
 * Checks an OAuth2Config's client assertion settings and returns a Failure naming the first bad
 * field, in the order audience, key ID, signing algorithm, or else Success.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.core.Result

internal fun OAuth2Config.validateClientAssertion(): Result {
    // A null audience or key ID passes these checks; only a value that is present but blank fails.
    if (clientAssertionAudience?.isBlank() == true) {
        return Result.Failure(
            "OAuth2 client assertion audience must not be blank",
            null,
            "clientAssertionAudience",
        )
    }
    if (clientAuthentication.value.usesPrivateKey() && keyId?.isBlank() == true) {
        return Result.Failure(
            "OAuth2 client assertion key ID must not be blank",
            null,
            "keyId",
        )
    }
    return if (clientAuthentication.value.usesPrivateKey() && signingAlgorithm == null) {
        Result.Failure(
            "OAuth2 client signing algorithm is required for 'private_key_jwt'",
            null,
            "signingAlgorithm",
        )
    } else {
        Result.Success()
    }
}
