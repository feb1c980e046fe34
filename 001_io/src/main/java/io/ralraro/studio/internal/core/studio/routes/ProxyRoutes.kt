/*
 * Registers Ktor routes that start, stop and inspect a recording proxy and that turn mocking of
 * its traffic on and off. Each handler gets the per-call runtime through StudioServices and hands
 * the work to its proxy service. Start and stop both resolve the project's cache folder from
 * cacheLocation, baseDir and the workspace's project directory, so stop points into the same
 * folder that start passed to the proxy config. Stop answers BadRequest unless the proxy service
 * reports a running proxy.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.controller
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.dto.ProxyGenerated
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.util.getServerHost
import java.io.File

/**
 * portRange is optional and goes unchanged to both ProxyConfig parsing and PortValidator, which
 * handle its format.
 */
fun Route.registerProxyRoutes(
    baseDir: File,
    portRange: String?,
    cacheLocation: CacheLocation,
) {
    post("/start") {
        val payload = call.receive<Map<String, String>>()
        // If the payload fails to parse into a config, the outer onFailure answers BadRequest with
        // that failure's message.
        ProxyConfig.fromMap(payload, cacheLocation.resolve(baseDir, StudioServices.workspace(this).projectDir()), portRange).onSuccess { config ->
            if (!PortValidator.isPortOutOfRange(config.port, portRange)) {
                val settingSever = StudioSettings.serverHost()
                // Without a configured server host, the proxy URL is built from the local host name
                val proxyUrl = if (settingSever.isNullOrBlank()) "http://${getServerHost(config.host)}:${config.port}" else "${StudioSettings.serverHost()}:${config.port}"
                // The studio server's own port is passed along with the config, and any failure
                // from start is returned as Conflict with its message.
                StudioServices.runtime(this).proxyService().start(config, StudioServices.runtime(this).serverPort()).onSuccess {
                    call.response.status(HttpStatusCode.OK)
                    call.respond(
                        mapOf(
                            "message" to "Proxy started on $proxyUrl",
                            "host" to config.host,
                            "port" to config.port.toString(),
                            "targetBaseURL" to config.targetBaseURL
                        )
                    )
                }.onFailure {
                    call.response.status(HttpStatusCode.Conflict)
                    call.respond(mapOf("message" to it.message))
                }
            } else {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(MockStartResult.failure("Port ${config.port} is not within the allowed range ${portRange}"))
            }
        }.onFailure {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("message" to it.message))
        }
    }

    post("/stop") {
        if (StudioServices.runtime(this).proxyService().isRunning()) {
            // Stops the session's proxy; the response points at the recordings file in the
            // project's cache folder.
            StudioServices.sessionOf(this).controller.stop()
            val stagedFile = cacheLocation.resolve(baseDir, StudioServices.workspace(this).projectDir()).resolve("proxy_recordings.yaml")
            call.respond(ProxyGenerated(stagedFile))
        } else {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("message" to "No proxy running"))
        }
    }

    get("/status") {
        // A null statusMap means no proxy is running. Otherwise the status entries are added after
        // the running flag, so a "running" key in the status would replace "true".
        val status = StudioServices.runtime(this).proxyService().statusMap()
        if (status != null) {
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("running" to "true") + status)
            return@get
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("running" to "false"))
    }

    post("/data") {
        // The /data, /mock and /unmock routes all read the same ProxyDataRequest body and pass it
        // unchanged to the proxy service.
        val body = call.receive<ProxyDataRequest>()
        val data = StudioServices.runtime(this).proxyService().proxyData(body)
        call.response.status(HttpStatusCode.OK)
        call.respond(data)
    }

    post("/mock") {
        val body = call.receive<ProxyDataRequest>()
        // Mock and unmock always answer a bare 200, whatever the service call does with the
        // request.
        StudioServices.runtime(this).proxyService().mock(body)
        call.respond(HttpStatusCode.OK)
    }

    post("/unmock") {
        val body = call.receive<ProxyDataRequest>()
        StudioServices.runtime(this).proxyService().unmock(body)
        call.respond(HttpStatusCode.OK)
    }
}
