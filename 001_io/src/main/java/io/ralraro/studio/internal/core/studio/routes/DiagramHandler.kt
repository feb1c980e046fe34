package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.arazzo.external.generateSkeletonMermaid
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import io.ralraro.studio.internal.core.studio.util.SpecType
import java.io.File

internal class DiagramHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.generateDiagram() {
        val specPath = call.parameters["specPath"] ?: throw ContractException("Specification is missing")
        val specFile = File(specPath)
        val specType = requireSpecType(specFile)

        if (specType != SpecType.ARAZZO) throw ContractException("Only Arazzo specifications are supported")

        val markdown = runCatching { generateSkeletonMermaid(specFile) }.getOrElse { error ->
            throw ContractException("Failed to generate Arazzo diagram", exceptionCause = error)
        }

        call.respond(markdown)
    }
}
