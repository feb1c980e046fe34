/*
 * Reads an API description from the request body, turns it into a specification with studio
 * settings resolved from the config file and the studio's external directory, discovers the
 * security mechanisms it declares, and returns them as JSON text.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.arazzo.external.discoverArazzoSecurityMechanisms
import io.ralraro.arazzo.external.flowToSpecification
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.stub.receiveText
import java.io.File

internal object SecurityDiscoveryHandler {
    suspend fun handle(configFile: File, pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val swaggerOrOpenApiContent = receiveText(pipelineContext.context)
        // Settings come from configFile together with the external directory of the call's config
        // wrapper.
        val unparsedSwaggerOrOpenApiContent = flowToSpecification(
            swaggerOrOpenApiContent,
            StudioSettings.fileResolver().resolveSettingsFile(configFile, StudioServices.getConfigFileWrapper(pipelineContext).externalDirectory()),
            false,
        )

        // Discovery uses three parts of flowToSpecification's result: its specification, its
        // possibleSpecFile and its settings wrapped by ArazzoSettings.from.
        val securityDiscovery = discoverArazzoSecurityMechanisms(
            unparsedSwaggerOrOpenApiContent.specification,
            unparsedSwaggerOrOpenApiContent.possibleSpecFile,
            ArazzoSettings.from(unparsedSwaggerOrOpenApiContent.settings),
        )

        // dumpToJson already yields a string, so respondText sends it unchanged with the JSON
        // content type.
        pipelineContext.context.respondText(
            text = securityDiscovery.dumpToJson(),
            contentType = ContentType.Application.Json
        )
    }
}
