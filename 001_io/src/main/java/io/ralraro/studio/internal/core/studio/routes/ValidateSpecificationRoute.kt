/*
 * Validates edited Arazzo specification content posted by the client without overwriting the
 * specification at the posted path. The posted path yields two sibling files: a required
 * "<name>_input.json" and a temporary "<name>_validate.yaml" that holds the posted content.
 * Validation reads the temporary file, the input file and the original path together. The finally
 * block deletes the temporary file whether validation succeeds or throws.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.arazzo.external.validateArazzoSpecification
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.services.studioServices
import java.io.File
import kotlin.reflect.typeOf

internal object ValidateSpecificationRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.validateSpecification() {
        val specification = call.receiveNullable<UpdatedSpecification>() ?: throw CannotTransformContentToTypeException(typeOf<UpdatedSpecification>())
        val sourceFile = File(specification.path)
        // nameWithoutExtension drops only the last extension, so "/w/flow.arazzo.yaml" gives
        // "/w/flow.arazzo_input.json".
        val inputFile = sourceFile.resolveSibling("${sourceFile.nameWithoutExtension}_input.json")
        if (!inputFile.exists()) {
            // Thrown before anything is written, so no temporary file exists yet to clean up.
            throw ContractException("Input file not found: ${inputFile.path}")
        }
        // The edited content is validated from a temporary sibling file that is removed afterwards
        val ephemeralFile = sourceFile.resolveSibling("${sourceFile.nameWithoutExtension}_validate.yaml")
        try {
            // The same recorder call comes before the write and again before the delete.
            studioServices.eventRecorder().recordEvent(ephemeralFile)
            ephemeralFile.writeText(specification.content)
            // throwOnFailure turns a failed result into an exception, so OK is sent only on
            // success.
            validateArazzoSpecification(ephemeralFile, inputFile, sourceFile, studioServices.ralraroConfig()).throwOnFailure()
            call.respond(HttpStatusCode.OK)
        } finally {
            studioServices.eventRecorder().recordEvent(ephemeralFile)
            ephemeralFile.delete()
        }
    }
}
