/*
 * Declares a closeable session that runs named requests to an Outcome and can give a session for
 * another base URL.
 */
package io.ralraro.arazzo.internal.client

import io.ralraro.core.HttpRequest

interface Session : AutoCloseable {
    fun execute(request: HttpRequest, name: String): Outcome
    fun withBaseUrl(baseUrl: String): Session
    override fun close()
}
