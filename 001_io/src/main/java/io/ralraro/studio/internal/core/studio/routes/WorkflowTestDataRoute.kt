/*
 * Returns stored test data for one recorded event. It reads the eventId path parameter and a JSON
 * request body, then looks both up through the test results service. A missing id, a null body or
 * no match ends in an exception instead of a response.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestDataRequest
import io.ralraro.studio.internal.core.studio.services.studioServices
import kotlin.reflect.typeOf

internal object WorkflowTestDataRoute {
    internal suspend fun PipelineContext<Unit, ApplicationCall>.respondWithTestData() {
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        // A null body raises the same exception type as a body that cannot be converted.
        val request = call.receiveNullable<WorkflowTestDataRequest>() ?: throw CannotTransformContentToTypeException(
            typeOf<WorkflowTestDataRequest>(),
        )
        // The message embeds the request's toString, so a failed lookup shows what was asked for.
        val response = studioServices.testResults().findTestData(eventId, request) ?: throw ContractException("No test result found for event id $eventId and request $request")
        // The status is set explicitly before the body is sent.
        call.response.status(HttpStatusCode.OK)
        call.respond(response)
    }
}
