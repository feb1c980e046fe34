/*
 * Renames one example of an OpenAPI spec: the JSON body names the spec, the example and the new
 * name, the spec path is validated, and the service's result is sent back wrapped in an
 * ExampleRenameResponse.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.ExampleRenameRequest
import io.ralraro.studio.internal.core.studio.dto.ExampleRenameResponse
import io.ralraro.studio.internal.core.studio.services.StudioServices
import java.io.File

internal object ExampleRenameHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val response = call.receive<ExampleRenameRequest>()
        val specFile = OpenApiExamplesRoutes.validateOpenApiFile(File(response.specFile)).unwrapOrContractException()
        val services = StudioServices.of(this)
        // The directory comes from the examples path held by the services, not from the spec
        // file's location.
        val examplesDir = File(services.examplesDirPath)

        // Of the request's example, only its id is passed on.
        val renamed = services.openApiExamplesService.renameExample(
            contractFile = specFile,
            config = services.config,
            exampleId = response.example.id,
            newName = response.newName,
            examplesDir = examplesDir
        )
        call.respond(ExampleRenameResponse(example = renamed))
    }
}
