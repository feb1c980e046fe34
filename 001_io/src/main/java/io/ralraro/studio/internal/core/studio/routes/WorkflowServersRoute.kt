/*
 * Answers with a JSON array listing the APIs and servers that the Arazzo specification named by
 * the specPath parameter refers to. Any failure while loading is rethrown as a ContractException
 * that keeps the original cause. Each entry gives a name, a canonical path, a path relative to a
 * folder resolved from the report directory and the session workspace, and its servers.
 */
package io.ralraro.studio.internal.core.studio.routes

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.arazzo.external.getWorkflowServers
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.services.studioServices
import io.ralraro.studio.internal.core.studio.services.studioSession
import io.ralraro.studio.internal.core.studio.util.relativizePath
import io.ralraro.studio.internal.settings.StudioSettings
import java.io.File

internal object WorkflowServersRoute {
    internal suspend fun PipelineContext<Unit, ApplicationCall>.respondWithServers(reportDir: File) {
        // An absent parameter is a contract error rather than a null path.
        val specPathParam = call.parameters["specPath"] ?: throw ContractException("Specification is missing")
        val sourceData = try {
            getWorkflowServers(File(specPathParam), studioServices.ralraroConfig())
        } catch (exception: Throwable) {
            throw ContractException("Failed to load Arazzo servers", exceptionCause = exception)
        }
        // This folder is the base for each entry's relativePath.
        val folder = StudioSettings.paths().resolveFolder(reportDir, studioSession.workspace())
        // Entries keep the order of sourceData, and each server is turned into a list by toList.
        val responseData = ObjectMapper().writeValueAsString(sourceData.map { data ->
            mapOf("name" to data.apiName, "path" to data.specFile.canonicalPath, "relativePath" to data.specFile.relativizePath(folder), "servers" to data.servers.map { it.toList() })
        })
        call.respondText(responseData, ContentType.Application.Json)
    }
}
