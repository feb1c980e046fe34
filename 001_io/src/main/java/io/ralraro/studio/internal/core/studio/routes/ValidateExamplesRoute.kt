/*
 * Reads an OpenApiExamplesValidateRequest body, checks its spec file, and asks the worker to
 * validate the example named by exampleId against it, then responds with the worker's answer.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesValidateRequest
import io.ralraro.studio.internal.core.studio.context.services
import java.io.File
import kotlin.reflect.typeOf

internal class ValidateExamplesRoute {
    fun Route.createValidateExamples() {
        handle {
            val request = call.receiveNullable<OpenApiExamplesValidateRequest>() ?: throw CannotTransformContentToTypeException(typeOf<OpenApiExamplesValidateRequest>())
            val specFile = unwrapOrContractException(validateOpenApiFile(File(request.specFile)))
            // Unlike the conversion handlers, no output directory is passed here: only the spec
            // file, example id and service spec path reach the worker.
            val response = services.workerService().validate(specFile, request.exampleId, services.specPath())
            call.respond(response)
        }
    }
}
