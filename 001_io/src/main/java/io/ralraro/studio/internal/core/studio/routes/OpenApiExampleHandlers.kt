/*
 * Each handler follows the same order. It reads the JSON body, checks the named spec file and
 * unwraps the result. Only then does it look up the session's example services. The checked file
 * is what goes to the service, not the raw request path. Whatever the service returns is sent back
 * as the response.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.ExamplesConversionRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesFixRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesUpdateRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesValidateRequest
import io.ralraro.studio.internal.core.studio.services.StudioServices
import java.io.File

// The /openapi/examples handlers that post a request naming a spec file: each checks that the file
// is an OpenAPI spec, then hands the request to the session's OpenAPI examples service.

internal object ValidateExamplesHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val request = call.receive<OpenApiExamplesValidateRequest>()
        val specFile = OpenApiExamplesRoutes.validateOpenApiFile(File(request.specFile)).unwrapOrContractException()
        // A new ExampleServices is built for every call; its config getter reads the session's
        // config again on each access.
        val services = StudioServices.of(this)
        call.respond(services.openApiExamplesService.validateExample(specFile, request.exampleId, services.config))
    }
}

internal object UpdateExamplesHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val request = call.receive<OpenApiExamplesUpdateRequest>()
        val specFile = OpenApiExamplesRoutes.validateOpenApiFile(File(request.specFile)).unwrapOrContractException()
        val services = StudioServices.of(this)
        call.respond(
            services.openApiExamplesService.updateExample(
                specFile, services.config, request.exampleId, request.exampleContent, File(services.examplesDirPath)
            )
        )
    }
}

internal object FixExamplesHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val request = call.receive<OpenApiExamplesFixRequest>()
        val specFile = OpenApiExamplesRoutes.validateOpenApiFile(File(request.specFile)).unwrapOrContractException()
        val services = StudioServices.of(this)
        // Unlike validate and update, fix passes the whole request object to the service rather
        // than picking out its fields.
        call.respond(services.openApiExamplesService.fixExample(specFile, request, services.config))
    }
}

internal object ImportExamplesHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val request = call.receive<ExamplesConversionRequest>()
        val specFile = OpenApiExamplesRoutes.validateOpenApiFile(File(request.specFile)).unwrapOrContractException()
        val services = StudioServices.of(this)
        // Import and export read the same ExamplesConversionRequest body and pass the same
        // arguments. Only the service method differs.
        call.respond(
            services.openApiExamplesService.importExamples(specFile, services.config, request.examples, File(services.examplesDirPath))
        )
    }
}

internal object ExportExamplesHandler {
    suspend fun PipelineContext<Unit, ApplicationCall>.create() {
        val request = call.receive<ExamplesConversionRequest>()
        val specFile = OpenApiExamplesRoutes.validateOpenApiFile(File(request.specFile)).unwrapOrContractException()
        val services = StudioServices.of(this)
        call.respond(
            services.openApiExamplesService.exportExamples(specFile, services.config, request.examples, File(services.examplesDirPath))
        )
    }
}
