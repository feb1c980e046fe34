/*
 * Receives Arazzo flow text from the request body and saves it to a file resolved under outputDir
 * from the current request's target path. It then answers with an ArazzoExportResponse. A failed
 * save is answered in the response instead of thrown. After a successful save, any non-empty
 * settings are registered by loading the target file's configuration, editing it and reloading it.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.arazzo.external.saveFlowToFile
import io.ralraro.stub.receiveText
import io.ralraro.studio.internal.core.studio.context.currentRequest
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource
import io.ralraro.studio.internal.core.studio.dto.ArazzoExportResponse
import io.ralraro.studio.internal.settings.StudioSettings
import java.io.File

internal class FlowExportHandler(private val outputDir: File) {
    suspend fun PipelineContext<Unit, ApplicationCall>.exportFlow() {
        val flowText = receiveText(call)
        val targetFile = StudioSettings.files().resolveFile(outputDir, currentRequest().targetPath())

        val outputData = runCatching { saveFlowToFile(flowText, targetFile) }.getOrElse {
            // Returns early, so the configuration step is never reached when saving fails.
            return call.respond(ArazzoExportResponse(workflowExportError = it.message))
        }

        // Register the generated spec with its Arazzo settings; a failure here is reported, not thrown
        val settingsError = outputData.settings
            ?.takeIf { it.hasSettings() }
            ?.let {
                // settingsError stays null when there are no settings, when they hold nothing, or
                // when load, edit and reload all succeed.
                runCatching {
                    ConfigLoader.factory.load(targetFile)
                        .applyEdit(ProvidedSpecSource.Arazzo(
                            workflowFile = outputData.possibleSpecFile,
                            settings = it
                        ))
                        .reload()
                }.exceptionOrNull()?.message
            }

        call.respond(ArazzoExportResponse(
            specFilePath = outputData.possibleSpecFile.canonicalPath,
            configurationError = settingsError
        ))
    }
}
