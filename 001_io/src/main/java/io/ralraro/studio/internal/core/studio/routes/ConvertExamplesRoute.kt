/*
 * Parses an ExamplesConversionRequest body, validates its spec file, passes it to the worker's
 * convert with the spec path and output directory taken from services, and responds with the
 * worker's result.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.ExamplesConversionRequest
import io.ralraro.studio.internal.core.studio.context.services
import java.io.File
import kotlin.reflect.typeOf

internal class ConvertExamplesRoute {
    fun Route.createConvertExamples() {
        handle {
            val request = call.receiveNullable<ExamplesConversionRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ExamplesConversionRequest>())
            // The validation result is unwrapped before the worker call, so conversion only runs
            // once this unwrap returns a file.
            val specFile = unwrapOrContractException(validateOpenApiFile(File(request.specFile)))
            val result = services.workerService().convert(specFile, services.specPath(), request.examples, File(services.outputDir()))
            call.respond(result)
        }
    }
}
