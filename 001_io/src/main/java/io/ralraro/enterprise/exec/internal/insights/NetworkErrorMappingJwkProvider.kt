/*
 * Wraps a JwkProvider so that a key lookup failing with a JwkException becomes
 * JwksUnavailableException if that exception or any of its causes is a NetworkException. Other
 * JwkExceptions are rethrown unchanged, and successful lookups pass straight through.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.Jwk
import com.auth0.jwk.JwkException
import com.auth0.jwk.JwkProvider
import com.auth0.jwk.NetworkException

internal class NetworkErrorMappingJwkProvider(
    private val delegate: JwkProvider,
) : JwkProvider {
    override fun get(keyId: String): Jwk {
        try {
            return delegate.get(keyId)
        } catch (exception: JwkException) {
            if (exception.hasNetworkCause()) {
                throw JwksUnavailableException(exception)
            }
            throw exception
        }
    }

    private fun Throwable.hasNetworkCause(): Boolean =
        generateSequence(this) { it.cause }
            .any { it is NetworkException }
}
