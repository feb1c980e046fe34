/*
 * Answers with the canonical path, not the contents, of a spec's companion input file. For the
 * path dir/order.yaml, the file looked up is dir/order_input.json.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.ContractException
import java.io.File

internal class InputFileHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.serveInputFile() {
        val specPath = call.parameters["specPath"] ?: throw ContractException("Specification is missing")
        val specFile = File(specPath)
        val inputFile = specFile.resolveSibling(specFile.nameWithoutExtension + "_input.json")
        // A missing companion file raises a ContractException that includes the full path that was
        // searched.
        if (inputFile.exists().not()) {
            throw ContractException("Input file not found: ${inputFile.canonicalPath}")
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(inputFile.canonicalPath)
    }
}
