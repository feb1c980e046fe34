/*
 * Registers POST endpoints under /validate that check edited OpenAPI, Arazzo and Arazzo-input
 * content sent as an UpdatedSpecification. Each handler answers 200 OK when validation passes, and
 * an Arazzo file pairs with its siblings by name: order.yaml goes with order_input.json.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.arazzo.external.validateArazzoSpecification
import io.ralraro.arazzo.external.validateInputs
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.studio.internal.core.studio.context.fileWatcher
import io.ralraro.studio.internal.core.studio.context.services
import io.ralraro.studio.internal.core.studio.dto.ArazzoLintResponse
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import java.io.File

internal fun Route.registerValidationRoutes() {
    route("/validate") {
        post("/openapi") {
            val payload = call.receive<UpdatedSpecification>()
            // The parsed result is discarded, so this call only checks the content; reaching the
            // next line means it parsed in lenient mode.
            OpenApiSpecification.fromYAML(payload.content, payload.path, lenientMode = true)
            call.respond(HttpStatusCode.OK)
        }

        post("/arazzo") {
            val payload = call.receive<UpdatedSpecification>()
            val arazzoYaml = File(payload.path)

            // For /a/order.yaml this resolves to /a/order_input.json, and without that file
            // validation stops with a ContractException.
            val inputFile = arazzoYaml.resolveSibling("${arazzoYaml.nameWithoutExtension}_input.json")
            if (!inputFile.exists()) throw ContractException("Input file not found: ${inputFile.path}")

            // The posted content is written to a temporary order_validate.yaml beside the real
            // file, which is also passed in.
            val validateFile = arazzoYaml.resolveSibling("${arazzoYaml.nameWithoutExtension}_validate.yaml")
            try {
                services.fileWatcher.recordEvent(validateFile)
                validateFile.writeText(payload.content)
                val result = validateArazzoSpecification(
                    validateFile,
                    inputFile,
                    arazzoYaml,
                    services.config,
                )
                // Lint failures come back as a 400 with an ArazzoLintResponse body rather than as
                // a thrown exception.
                if (result is Result.Failure) {
                    val response = ArazzoLintResponse(result)
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(response)
                    return@post
                }
                call.respond(HttpStatusCode.OK)
            } finally {
                services.fileWatcher.recordEvent(validateFile)
                validateFile.delete()
            }
        }

        post("/arazzo/input") {
            val payload = call.receive<UpdatedSpecification>()
            val inputFile = File(payload.path)
            // order_input.json maps to order.yaml; a name without the _input suffix keeps its
            // stem, so order.json also maps to order.yaml.
            val arazzoFile = inputFile.resolveSibling("${inputFile.nameWithoutExtension.removeSuffix("_input")}.yaml")
            val inputJson = parsedJSONObject(payload.content)

            validateInputs(arazzoFile, inputJson)
                .throwOnFailure()

            call.respond(HttpStatusCode.OK)
        }

    }
}
