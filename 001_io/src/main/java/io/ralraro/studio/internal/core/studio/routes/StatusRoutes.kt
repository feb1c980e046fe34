/*
 * Registers a GET /status route that always answers with an OK status object, and checks that a
 * base URL is valid for test or stub use.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.url.HttpUrlValidationResult
import io.ralraro.studio.internal.core.studio.dto.Status

internal fun Route.addStatusRoute() {
    get("/status") {
        call.respond(Status("OK"))
    }
}

/**
 * Returns the input unchanged on success. Any other validation result throws a ContractException
 * that includes the result's name and message.
 */
internal fun validateBaseUrl(baseUrl: String): String {
    val result = Utilities.validateTestOrStubUri(baseUrl)
    if (result != HttpUrlValidationResult.Success)
        throw ContractException("Invalid baseUrl: ${result.name} - ${result.message}")

    return baseUrl
}
