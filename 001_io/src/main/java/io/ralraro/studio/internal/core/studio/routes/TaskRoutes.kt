/*
 * Registers HTTP endpoints under /task that start a registered task by the id in a request body
 * and stop one by the id in the path. Both check registration first and throw ContractException
 * for unknown ids, so start and stop are only reached for known ids.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.dto.TaskRequest
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.sessionId

fun Route.taskRoutes() {
    route("/task") {
        registerTaskEndpoints(this)
    }
}

private fun registerTaskEndpoints(route: Route) {
    route.post("/start") {
        val request = call.receive<TaskRequest>()
        // Unregistered ids fail here before start is ever called.
        if (!StudioServices.from(this).tasks().isRegistered(request.id)) { throw ContractException("No task with id ${request.id} found") }
        StudioServices.from(this).tasks().start(request.id)
        call.respond(HttpStatusCode.OK)
    }

    route.delete("/{eventId}") {
        // Null if absent, and passed to publish unchanged.
        val specPath = call.parameters["specPath"]
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        if (!StudioServices.from(this).tasks().isRegistered(eventId)) { throw ContractException("Invalid Event ID, task does not exist") }
        StudioServices.from(this).tasks().stop(eventId)
        // Tell listeners of this session that the task was stopped
        val events = StudioServices.from(this).events()
        val sessionId = sessionId(this.call)
        // The task id doubles as the event id, and the END event is sent only after stop returns.
        events.publish(sessionId, StudioEvent(eventId, StreamEventType.END, "Execution halted by user"), specPath)
        call.respond(HttpStatusCode.OK)
    }
}
