/*
 * Ktor route handlers for diagrams. generateDiagram takes the spec path from the call's path
 * parameters and accepts only Arazzo specs. It builds a skeleton Mermaid diagram from that file
 * and returns it. handle looks up a stored diagram by event id and diagram id through the diagram
 * repository. Every missing input or failure ends in a ContractException.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.arazzo.external.generateSkeletonMermaid
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import io.ralraro.studio.internal.core.studio.util.SpecType
import java.io.File

internal object DiagramHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.generateDiagram() {
        // The path parameter is used as-is as a file path, with no resolving against any base
        // directory.
        val specPath = call.parameters["specPath"] ?: throw ContractException("Specification is missing")
        val specFile = File(specPath)
        val specType = specFile.requireSpecType()

        // Any other detected spec type is rejected here, before generation is tried.
        if (specType != SpecType.ARAZZO) throw ContractException("Only Arazzo specifications are supported")

        // A failure of any kind is wrapped with the original as its cause, so callers see only a
        // ContractException.
        val markdown = runCatching { generateSkeletonMermaid(specFile) }.getOrElse { error ->
            throw ContractException("Failed to generate Arazzo diagram", exceptionCause = error)
        }

        call.respond(markdown)
    }

    suspend fun handle(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val eventId = pipelineContext.context.parameters["eventId"] ?: throw ContractException("Event id is missing")
        // The event id comes from the path but the diagram id from the query string; either one
        // missing stops the handler before the repository is reached.
        val diagramId = pipelineContext.context.request.queryParameters["diagramId"] ?: throw ContractException("Diagram id is missing")
        // The repository picks the diagram file; readFile only turns that file into text.
        val diagramContent = StudioServices.from(pipelineContext).diagramRepository().readDiagram(eventId, diagramId, ::readFile)
        // respondText returns Unit, so the elvis branch fires only when no diagram content was
        // found.
        diagramContent?.let { pipelineContext.context.respondText(it) } ?: throw ContractException("No diagram found for event id $eventId and diagram id $diagramId")
    }

    /**
     * The whole file is read as UTF-8 text.
     */
    private fun readFile(file: File): String {
        return file.readText()
    }
}
