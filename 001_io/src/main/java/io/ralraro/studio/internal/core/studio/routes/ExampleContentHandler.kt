/*
 * Returns the stored content of one example of an OpenAPI spec: both names come from the call's
 * parameters, the spec path is validated, and the examples service looks the example up by id.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.services.StudioServices
import java.io.File

internal object ExampleContentHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        // A missing parameter ends the call with a ContractException before any file is checked.
        val specFileRaw = call.parameters["specFile"]
            ?: throw ContractException("specFile is missing")
        val exampleId = call.parameters["exampleId"]
            ?: throw ContractException("exampleId is missing")

        // A failed validation becomes a ContractException, so the service only gets a validated
        // file.
        val specFile = OpenApiExamplesRoutes.validateOpenApiFile(File(specFileRaw)).unwrapOrContractException()
        val services = StudioServices.of(this)
        val content = services.openApiExamplesService.getExampleContent(
            contractFile = specFile,
            config = services.config,
            exampleId = exampleId
        )
        call.respond(content)
    }
}
