package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesGenerateRequest
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.util.getExamplesDirectory
import java.io.File

internal object OpenApiExamplesGenerateHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val request = call.receive<OpenApiExamplesGenerateRequest>()
        // The spec path is validated before services are resolved, so a bad path fails before the
        // examples directory is read.
        val specFile = OpenApiExamplesRoutes.validateOpenApiFile(File(request.specFile)).unwrapOrContractException()
        val services = StudioServices.of(this)
        // Generated files go where the service lists them: "<spec>_examples" beside the spec. A
        // generator cached by an earlier list call writes elsewhere, so it is dropped first.
        val examplesDir = getExamplesDirectory(specFile)
        services.openApiExamplesService.evictCache(specFile.path)
        // The whole request goes to the service, not just the spec path, and its result is sent
        // back unchanged.
        val response = services.openApiExamplesService.generateExamples(
            contractFile = specFile,
            request = request,
            config = services.config,
            examplesDir = examplesDir
        )
        call.respond(response)
    }
}
