package io.ralraro.studio.internal.core.studio.mockserver

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.proxy.Proxy
import io.ralraro.proxy.RequestObserver
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.routes.ProxyConfig
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

/**
 * Watches the exchanges of a Studio proxy and lets the user mock recorded calls: once a call
 * (method, path, status and content types) is mocked, the proxy answers requests with the same
 * method and path with the recorded response instead of forwarding them, until it is unmocked.
 */
class ProxyEventHook(
    proxy: Proxy,
    private val config: ProxyConfig,
    private val mocks: MockServerManager,
    private val sessionId: String?,
    private val appName: String,
    private val ralraroConfig: RalraroConfig,
) : RequestObserver, Closeable {
    private val recorded = ConcurrentHashMap<ProxyDataRequest, HttpResponse>()
    private val mocked = ConcurrentHashMap<Pair<String, String>, HttpResponse>()

    init {
        proxy.addResponder { request -> mocked[key(request.method, request.path)] }
    }

    override fun onRequestHandled(httpRequest: HttpRequest, httpResponse: HttpResponse) {
        val call = ProxyDataRequest(
            method = httpRequest.method.orEmpty(),
            path = httpRequest.path.orEmpty(),
            response = httpResponse.status,
            requestContentType = httpRequest.contentType(),
            responseContentType = httpResponse.contentType(),
        )
        recorded[call] = httpResponse
    }

    fun addMock(request: ProxyDataRequest) {
        val response = recorded[request] ?: throw IllegalArgumentException("No recorded call ${request.method} ${request.path} -> ${request.response}")
        mocked[key(request.method, request.path)] = response
    }

    fun removeMock(request: ProxyDataRequest) {
        mocked.remove(key(request.method, request.path))
    }

    override fun close() {
        mocked.clear()
        recorded.clear()
    }

    private fun key(method: String?, path: String?) = method.orEmpty().uppercase() to path.orEmpty()
}
