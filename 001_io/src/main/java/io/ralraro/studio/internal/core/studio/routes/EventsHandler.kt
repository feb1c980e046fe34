/*
 * Answers a Ktor route with the context diagrams stored for one event, named by the eventId
 * parameter, always with status 200.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.services.StudioServices

internal object EventsHandler {
    suspend fun handle(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val eventId = pipelineContext.context.parameters["eventId"] ?: throw ContractException("Event id is missing")
        // A null lookup becomes an empty list, so an unknown event gets 200 with no diagrams
        // rather than an error.
        val contextDiagrams = StudioServices.from(pipelineContext).contextDiagramRepository().findByEventId(eventId) ?: emptyList()
        pipelineContext.context.respond(HttpStatusCode.OK, contextDiagrams)
    }
}
