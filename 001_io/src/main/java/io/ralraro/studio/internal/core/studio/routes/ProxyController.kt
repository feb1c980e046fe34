/*
 * Runs one proxy for a studio session. `start` checks the port, stops any running proxy, and then
 * builds the `Proxy` and its `ProxyEventHook` in a coroutine on the given scope, swapping them
 * into atomic references. Each exchange the proxy's observer reports refreshes the last-activity
 * time, is appended to an in-memory traffic log and is published as a JSON event on the channel.
 * `stopIfExpired` uses that time to shut down an idle proxy. Mock edits go through the current
 * hook, so they fail until the launched startup has run.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.proxy.Proxy
import io.ralraro.proxy.RequestObserver
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.ProxyData
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.dto.ProxyTrafficEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.mockserver.ProxyEventHook
import io.ralraro.studio.internal.core.studio.mockserver.ProxyIdleChecker
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import io.ralraro.studio.internal.core.studio.util.RunMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicReference

class ProxyController(
    private val eventSender: ProcEventLog,
    private val trafficStore: MockServerManager,
    private val sessionId: String?,
    private val appName: String,
    private val channelId: String,
    private val channel: EventPublisher,
    private val scope: CoroutineScope
) {
    /**
     * Swapped with `getAndSet`, so only the caller that takes an instance out of a reference
     * closes it.
     */
    private val proxyRef = AtomicReference<Proxy>()
    private val hookRef = AtomicReference<ProxyEventHook>()
    @Volatile
    private var config: ProxyConfig? = null
    @Volatile
    private var lastActivity: Date = Date()
    /**
     * Grows with every exchange and is cleared only when a proxy starts.
     */
    private val trafficLog = ConcurrentLinkedDeque<ProxyData>()

    /**
     * Null from `stop` until the startup coroutine stores a new config.
     */
    fun getProxyDetails() = config?.let {
        mapOf("host" to it.host, "port" to "${it.port}", "targetBaseURL" to it.targetBaseURL)
    }

    fun start(proxyConfig: ProxyConfig, ralraroConfig: RalraroConfig): Result<Unit> {
        // The probe is skipped when the port equals the running proxy's port, because that proxy
        // holds it and the probe would fail. For example, restarting on 9000 while on 9000 skips
        // the probe, while moving to 9001 probes 9001.
        if (config?.port != proxyConfig.port && !isPortFree(proxyConfig.port))
            return Result.failure(
                IllegalStateException(
                    "The proxy cannot start, as port ${proxyConfig.port} is used by another application. " +
                            "Please pick another Proxy Port."
                )
            )

        // The old proxy is closed synchronously before the new one is launched, so success is
        // returned before the new proxy exists.
        stop()
        trafficLog.clear()

        scope.launch {
            lastActivity = Date()
            val observer = RequestObserver { httpRequest, httpResponse ->
                recordFromObserver(httpRequest, httpResponse)
            }
            val proxy = Proxy(
                proxyConfig.host, proxyConfig.port, proxyConfig.targetBaseURL,
                proxyConfig.writer, null, proxyConfig.timeout,
                proxyConfig.certDir, observer, false
            )
            val hook = ProxyEventHook(
                proxy, proxyConfig, trafficStore, sessionId, appName, ralraroConfig
            )
            proxy.register(hook)
            config = proxyConfig
            // Closes any proxy that another start stored after `stop` cleared the reference.
            proxyRef.getAndSet(proxy)?.close()
            hookRef.getAndSet(hook)?.close()
        }

        // Recorded right away, while proxy creation is still pending inside the coroutine.
        eventSender.add(
            ProcEvent(
                type = RunMode.PROXY,
                specPath = proxyConfig.targetBaseURL,
                host = proxyConfig.host,
                port = proxyConfig.port.toString(),
            )
        )
        return Result.success(Unit)
    }

    fun stop(): Boolean {
        val proxy = proxyRef.getAndSet(null)
        val hook = hookRef.getAndSet(null)
        // Port and target are read before config is cleared so the removal event can name the
        // proxy.
        val port = config?.port
        val target = config?.targetBaseURL
        config = null
        hook?.close()
        // The hook is closed either way, but with no proxy there is no removal event and the
        // result is false.
        if (proxy == null) return false
        proxy.close()
        eventSender.remove(
            ProcEvent(type = RunMode.PROXY, specPath = target, remove = true, port = port.toString())
        )
        return true
    }

    fun stopIfExpired(timeoutMillis: Long) {
        // Does nothing when no proxy is running, so a stale `lastActivity` alone never triggers
        // `stop`.
        if (proxyRef.get() == null) return
        if (ProxyIdleChecker.isExpired(lastActivity, timeoutMillis)) stop()
    }

    fun findMatchingTraffic(request: ProxyDataRequest): List<ProxyData> {
        // All five fields must match; method ignores case, while path, status and both content
        // types compare exactly, so a null content type matches only null.
        return trafficLog.filter {
            it.method.equals(request.method, ignoreCase = true) &&
                    it.path == request.path &&
                    it.status == request.response &&
                    request.requestContentType == it.requestContentType &&
                    request.responseContentType == it.responseContentType
        }
    }

    fun addMock(request: ProxyDataRequest) {
        // Throws until the startup coroutine has set the hook, and again after `stop`.
        val hook = hookRef.get() ?: throw IllegalStateException("Proxy Event Hook Not Found")
        hook.addMock(request)
    }

    fun removeMock(request: ProxyDataRequest) {
        val hook = hookRef.get() ?: throw IllegalStateException("Proxy Event Hook Not Found")
        hook.removeMock(request)
    }

    fun addTraffic(data: ProxyData) {
        // Entries added here are neither published nor counted as activity.
        trafficLog.add(data)
    }

    private fun recordExchange(
        method: String?, path: String?, status: Int, request: HttpRequest, response: HttpResponse
    ) {
        // A missing method or path is stored as an empty string.
        val data = ProxyData(
            path = path.orEmpty(),
            method = method.orEmpty(),
            status = status,
            request = request,
            response = response
        )
        trafficLog.add(data)
        publishTraffic(data)
    }

    private fun recordFromObserver(request: HttpRequest, response: HttpResponse) {
        lastActivity = Date()
        recordExchange(request.method, request.path, response.status, request, response)
    }

    private fun publishTraffic(data: ProxyData) {
        // Serialized on the caller's thread; only publishing is deferred to the scope.
        val payload = Json.encodeToString(ProxyTrafficEvent.serializer(), ProxyTrafficEvent(data))
        scope.launch {
            val event = StudioEvent("proxy-traffic", StreamEventType.DATA, payload)
            channel.publish(channelId, event)
        }
    }

    private fun isPortFree(port: Int): Boolean {
        return try {
            // Binding succeeds only if the port is free; the socket is closed at once, and any
            // exception counts as in use.
            ServerSocket(port).use { true }
        } catch (_: Exception) {
            false
        }
    }
}
