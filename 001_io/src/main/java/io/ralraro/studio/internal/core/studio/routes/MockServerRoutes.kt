/*
 * Serves HTTP POST routes that start, stop and query mock servers through the mock server manager
 * taken from StudioServices. A start request is validated, then checked against an optional
 * "from-to" port range. The spec file's type then picks which StudioApiConfig is built and handed
 * to the manager in mock mode. Stop takes a task id, and the event route returns stored mock data
 * for an event id and request body.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.TaskRequest
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.config.AsyncApiMockServer
import io.ralraro.studio.internal.core.studio.config.GeneralApiConfig
import io.ralraro.studio.internal.core.studio.config.RestApiConfig
import io.ralraro.studio.internal.core.studio.config.SoapApiConfig
import io.ralraro.studio.internal.core.studio.config.StudioApiConfig
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import io.ralraro.studio.internal.core.studio.util.RunMode
import java.io.File

fun Route.registerMockServerRoutes(portRange: String?) {
    post("/start") {
        val studioController = StudioServices.from(this).mockServerManager()
        val serverConfig = call.receive<MockServerConfig>()
        // On a validation failure this answers 400 with the failure's message, or a fallback text,
        // and the labelled return ends the handler so no second response is sent.
        val validatedConfig =
            serverConfig.validate(portRange).getOrElse { validation ->
                call.respond(
                    HttpStatusCode.BadRequest,
                    MockStartResult.failure(validation.message ?: "Invalid configuration"),
                )
                return@post
            }

        // A port of 0 is never rejected here; with range "8000-8100", port 9000 is answered with
        // 400.
        if (isPortOutOfRange(validatedConfig.port, portRange)) {
            call.respond(
                HttpStatusCode.BadRequest,
                MockStartResult.failure("Port ${validatedConfig.port} is not within the allowed range $portRange"),
            )
            return@post
        }

        // A successful start returns the manager's result with 200, and any failure becomes 500
        // carrying its message.
        studioController.startServer(createServer(validatedConfig), RunMode.MOCK, true)
            .onSuccess {
                call.respond(
                    HttpStatusCode.OK,
                    it,
                )
            }.onFailure {
                call.respond(
                    HttpStatusCode.InternalServerError,
                    MockStartResult.failure(it.message ?: "Unknown error"),
                )
            }
    }

    post("/stop") {
        val enclosureId = call.receive<TaskRequest>()
        val studioController = StudioServices.from(this).mockServerManager()
        // A false result from stopServer is reported as 400 rather than 200.
        if (studioController.stopServer(enclosureId.id)) {
            call.respond(HttpStatusCode.OK, mapOf("success" to "Mock server stopped successfully"))
        } else {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "No mock server running"))
        }
    }

    // Ktor ranks literal segments above parameters, so /start and /stop reach their own handlers,
    // not this one.
    post("/{eventId}") {
        val studioController = StudioServices.from(this).mockServerManager()
        // Both a missing path id and absent mock data throw ContractException instead of
        // responding here.
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        val request = call.receive<DataRepresentation>()
        val eventData =
            studioController.loadMockData(eventId, request)
                ?: throw ContractException("No test result found for event id $eventId and request $request")
        call.respond(HttpStatusCode.OK, eventData)
    }
}

/**
 * Arazzo specs get RestApiConfig with the request's servers map, using an empty map when none is
 * given. SOAP wraps a GeneralApiConfig, and AsyncAPI carries the broker settings.
 */
private fun createServer(
    serverConfig: MockServerConfig,
): StudioApiConfig {
    val file = File(serverConfig.specPath)
    return when (file.requireSpecType()) {
        SpecType.OPENAPI -> GeneralApiConfig(file, serverConfig.port)
        SpecType.ARAZZO -> RestApiConfig(file, serverConfig.port, serverConfig.servers ?: emptyMap())
        SpecType.SOAP -> SoapApiConfig(GeneralApiConfig(file, serverConfig.port))
        SpecType.ASYNC_API ->
            AsyncApiMockServer(
                file,
                serverConfig.port,
                serverConfig.inMemoryBroker,
                serverConfig.brokerType,
            )
    }
}

// True only when a "from-to" range is given and a non-zero port lies outside it.
fun isPortOutOfRange(
    port: Int,
    portRange: String?,
): Boolean {
    if (portRange == null || port == 0) return false
    // "8000-8100" gives from 8000 and to 8100, so port 8050 is in range. A non-numeric part throws
    // NumberFormatException, a range without "-" fails the destructuring, and parts after a second
    // "-" are ignored.
    val (from, to) = portRange.split("-").map { it.toInt() }
    return port !in from..to
}

object MockServerRoutes {
    /**
     * The fully qualified name is needed because an unqualified call here would resolve to this
     * member and recurse.
     */
    fun isPortOutOfRange(port: Int, portRange: String?): Boolean =
        io.ralraro.studio.internal.core.studio.routes.isPortOutOfRange(port, portRange)
}
