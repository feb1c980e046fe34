/*
 * Accepts a posted spec path, checks it, and starts a run of that config under the caller's
 * session. The body must parse as UpdatedSpecification. The file must then exist, lie inside the
 * session's settings directory, pass checkAccess and carry a recognised config file name, checked
 * in that order; the failures shown throw ContractException. Only then is a RalraroRunExecutor
 * built and its execute call registered in the session data store under a random UUID. That id is
 * returned as an SseId.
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
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.SseId
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.events.RalraroRunExecutor
import io.ralraro.studio.internal.core.studio.sessionId
import io.ralraro.studio.internal.core.studio.util.getConfigFileNames
import java.io.File
import java.util.UUID
import kotlin.reflect.typeOf

class RunSpecificationHandler(
    private val specRepository: CacheLocation,
    private val specDir: File,
    private val studioSettings: StudioSettings
) {

    suspend fun PipelineContext<Unit, ApplicationCall>.handle(unit: Unit) {
        // A missing or null body raises the same exception type that Ktor uses for a body it
        // cannot convert.
        val updatedSpec = call.receiveNullable<UpdatedSpecification>() ?: throw CannotTransformContentToTypeException(typeOf<UpdatedSpecification>())
        val configFile = File(updatedSpec.path)

        if(!configFile.exists()) {
            throw ContractException("File does not exist: ${configFile.canonicalPath}")
        }

        specRepository.resolve(specDir, StudioServices.settingsOf(this).cacheDirName()).run {
            // Both paths are made canonical first, so '..' segments and symbolic links are
            // resolved before the containment check.
            if (!isWithin(this, configFile)) {
                throw ContractException("File is outside the specification directory: ${configFile.canonicalPath}")
            }
            checkAccess(configFile, this, specRepository)
        }

        // Only the file name is compared against the allowed config names; its directory was
        // checked above.
        if (!getConfigFileNames().contains(configFile.name)) throw ContractException("Only Ralraro config files can be executed")

        val specName = "${UUID.randomUUID()}"
        val session = StudioServices.sessionOf(this)
        // The executor gets the session, the id of this call's session and the execution settings
        // from StudioSettings.
        val runService = RalraroRunExecutor(session, sessionId(call), studioSettings.executionSettings())

        // The run is registered under a fresh id that is returned to the client
        StudioServices.sessionOf(this).dataStore.register(specName) {
            runService.execute(specName, configFile)
        }

        // The response is sent after registration, so the returned id already names a registered
        // run.
        call.respond(HttpStatusCode.OK, SseId(specName))
    }

    /**
     * Path.startsWith compares whole name elements, so /ws/specs contains /ws/specs/a.yaml but not
     * /ws/specs2/a.yaml; the base itself also counts as within.
     */
    private fun isWithin(base: File, target: File): Boolean {
        val basePath = base.canonicalFile.toPath()
        return target.canonicalFile.toPath().startsWith(basePath)
    }
}

/** Answers POST /content/execute: runs the posted Ralraro config as a task of the caller's session. */
suspend fun PipelineContext<Unit, ApplicationCall>.runSpecificationHandler(
    cacheLocation: CacheLocation, baseDirectory: File, settings: StudioSettings
) = with(RunSpecificationHandler(cacheLocation, baseDirectory, settings)) { handle(Unit) }
