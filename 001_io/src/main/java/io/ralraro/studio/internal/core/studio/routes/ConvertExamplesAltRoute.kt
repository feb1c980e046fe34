/*
 * Reads an ExamplesConversionRequest body, checks its spec file, hands it to the worker's
 * convertAlt along with the service-supplied spec path and output directory, and responds with
 * whatever the worker returns.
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

internal class ConvertExamplesAltRoute {
    fun Route.createConvertExamplesAlt() {
        handle {
            // A null body is turned into the same exception used when content cannot be converted
            // to the requested type.
            val request = call.receiveNullable<ExamplesConversionRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ExamplesConversionRequest>())
            val specFile = unwrapOrContractException(validateOpenApiFile(File(request.specFile)))
            val result = services.workerService().convertAlt(specFile, services.specPath(), request.examples, File(services.outputDir()))
            call.respond(result)
        }
    }
}
