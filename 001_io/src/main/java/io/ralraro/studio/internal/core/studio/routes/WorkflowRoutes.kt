/*
 * Registers the HTTP endpoints under /workflow for running, inspecting, generating and exporting
 * Arazzo workflows. installWorkflowRoutes mounts the prefix, and defineWorkflowEndpoints attaches
 * each endpoint, handing the same file to the handlers that take it. Most endpoints delegate to
 * handler factories. The inline ones read per-request state through RalraroSession.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.arazzo.external.discoverWorkflowOutputFields
import io.ralraro.core.pattern.ContractException
import io.ralraro.stub.receiveText
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.SseId
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestRequest
import io.ralraro.studio.internal.core.studio.session.RalraroSession
import io.ralraro.studio.internal.core.studio.util.RunMode
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import io.ralraro.studio.internal.settings.StudioSettings
import java.io.File
import java.util.UUID

fun Route.installWorkflowRoutes(file: File) {
    route("/workflow") {
        defineWorkflowEndpoints(file)
    }
}

private fun Route.defineWorkflowEndpoints(file: File) {
    // Starts a workflow (Arazzo) run in the background and returns the SSE id that streams it.
    post("/test") {
        val specFile = call.receive<WorkflowTestRequest>()
        val spec = checkSpecFile(File(specFile.path)).value
        val specType = spec.requireSpecType()
        // A non-Arazzo spec is rejected here, before an id is generated or any task is started.
        if (specType != SpecType.ARAZZO) throw ContractException("Only Arazzo specifications are supported")
        val id = UUID.randomUUID().toString()

        // The random UUID keys the background task, the emitted event and the returned SseId, so a
        // client can use it to follow this run.
        RalraroSession.get(this).tasks().start(id) {
            // this@post names the route handler's context explicitly, so the session is looked up
            // from the request scope inside the task lambda.
            RalraroSession.get(this@post).workflows().test(id, specFile)
        }
        RalraroSession.get(this).events().emit(ProcEvent(RunMode.TEST, spec.path, id))
        call.respond(HttpStatusCode.OK, SseId(id))
    }
    // In Ktor routing a constant segment such as /security outranks the {eventId} parameter, so
    // the literal POST routes below still match.
    post("/{eventId}", postEvent())
    get("/{eventId}/contexts", eventContexts())
    get("/{eventId}/diagram", eventDiagram())
    post("/security", securityHandler(file))
    post("/generate", generateHandler(file))
    // Discovers the output fields a workflow exposes.
    post("/outputs/discover") {
        val treeContext = RalraroSession.workspace(this).treeContext()
        // The workflow-file config is resolved against this session's workspace tree context, then
        // passed with the raw request body to discovery.
        val config = StudioSettings.workflowFiles().resolve(file, treeContext)
        val body = call.receiveText()
        call.respondText(
            discoverWorkflowOutputFields(body, config),
            ContentType.Application.Json
        )
    }
    post("/export", exportHandler(file))
    get("/diagram", diagramHandler())
    get("/input", inputHandler())
    post("/validate", validateHandler())
    get("/servers", serversHandler(file))
}
