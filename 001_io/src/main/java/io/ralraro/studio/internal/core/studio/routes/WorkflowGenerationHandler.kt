/*
 * Generates a workflow from the request body text and returns it as JSON. Settings are resolved
 * first from configFile and the external directory held by the call's config wrapper. The body is
 * read next, and generateWorkflow's string result is sent unchanged with the JSON content type.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.arazzo.external.generateWorkflow
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.stub.receiveText
import java.io.File

internal object WorkflowGenerationHandler {
    suspend fun handle(configFile: File, pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val settings = StudioSettings.fileResolver().resolveSettingsFile(configFile, StudioServices.getConfigFileWrapper(pipelineContext).externalDirectory())
        val workflowRequest = receiveText(pipelineContext.context)
        val workflowResult = generateWorkflow(workflowRequest, settings)
        pipelineContext.context.respondText(workflowResult, ContentType.Application.Json)
    }
}
