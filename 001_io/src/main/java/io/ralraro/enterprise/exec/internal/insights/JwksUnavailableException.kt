/*
 * Signals that key-set retrieval failed, keeping the original exception as its cause.
 */
package io.ralraro.enterprise.exec.internal.insights

internal class JwksUnavailableException(
    cause: Throwable,
) : RuntimeException("JWKS_UNAVAILABLE", cause)
