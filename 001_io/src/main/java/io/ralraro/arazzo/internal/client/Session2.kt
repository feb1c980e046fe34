package io.ralraro.arazzo.internal.client

import io.ralraro.core.HttpRequest

interface Session2 : AutoCloseable {
    fun execute(request: HttpRequest, name: String): Outcome
    fun withBaseUrl(baseUrl: String): Session2
    override fun close()
}
