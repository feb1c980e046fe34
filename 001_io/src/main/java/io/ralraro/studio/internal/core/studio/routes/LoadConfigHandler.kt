/*
 * Reads the project config from the caller's cached settings directory and answers with a summary
 * of it. The handler finds the settings directory from the cache location, the spec directory and
 * the session's cache directory name. It loads the config there and turns its test entries into
 * provided specs and its mock entries into consumed specs. Both kinds keep spec paths made
 * canonical against that directory. The top-level function builds a handler for each call and runs
 * its extension method.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.stub.extractPort
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.ConfigLoadResponse
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import java.io.File

class LoadConfigHandler(
    private val specRepository: CacheLocation,
    private val specDir: File
) {

    suspend fun PipelineContext<Unit, ApplicationCall>.handle(unit: Unit) {
        val settingsDir = specRepository.resolve(specDir, StudioServices.settingsOf(this).cacheDirName())
        val configFile = settingsDir.resolve(getConfigFilePath())
        val configFileName = try {
            // Reports the path relative to the settings directory with '/' separators on every OS,
            // e.g. "sub\specmatic.yaml" becomes "sub/ralraro.yaml"; otherwise the bare file
            // name.
            configFile.relativeToOrNull(settingsDir)?.path?.replace(File.separatorChar, '/') ?: configFile.name
        } catch (_: Exception) {
            // Any exception while relativising the path also falls back to the bare file name.
            configFile.name
        }

        // A missing config file is not an error: the client gets 200 with a default
        // ConfigLoadResponse.
        if(!configFile.exists()) {
            call.respond(HttpStatusCode.OK, ConfigLoadResponse())
            return
        }

        val config = loadRalraroConfig(configFile.path)
        val providedSpecs = mutableListOf<ProvidedSpec>()
        val consumedSpecs = mutableListOf<ConsumedSpec>()

        // Test entries without a baseUrl are skipped, so providedSpecs lists only tests that have
        // a target URL.
        config.specificationSources.forEach { source ->
            source.test.forEach { test ->
                val baseUrl = test.baseUrl ?: return@forEach
                providedSpecs.add(
                    ProvidedSpec(
                        canonicalPathOf(settingsDir, test.specFile),
                        baseUrl,
                        test.resiliencyTestSuite ?: ResiliencyTestSuite.none
                    )
                )
            }
            // The port is taken from the explicit port first, otherwise extracted from baseUrl;
            // mocks with neither are skipped.
            source.mock.forEach { mock ->
                val port = mock.port ?: mock.baseUrl?.let(::extractPort) ?: return@forEach
                // A port of -1 from either source also drops the mock from consumedSpecs.
                if (port == -1) return@forEach

                consumedSpecs.add(
                    ConsumedSpec(
                        canonicalPathOf(settingsDir, mock.specFile),
                        port
                    )
                )
            }
        }

        call.respond(
            HttpStatusCode.OK,
            ConfigLoadResponse(
                providedSpecs = providedSpecs,
                consumedSpecs = consumedSpecs,
                configFileName = configFileName,
                configVersion = config.version?.value,
                latestVersion = RalraroConfigVersion.latestVersion.value,
            )
        )
    }

    // Falls back to the target's own canonical path when resolving against the base fails
    private fun canonicalPathOf(base: File, target: File): String = try {
        // Relative spec paths resolve against the settings directory, e.g. base /ws with
        // specs/../a.yaml gives /ws/a.yaml.
        if (target.isAbsolute) target.canonicalPath else base.resolve(target).canonicalPath
    } catch (_: Exception) {
        target.canonicalPath
    }
}

/** Answers GET /config/load with the config of the caller's workspace. */
suspend fun PipelineContext<Unit, ApplicationCall>.loadConfigHandler(cacheLocation: CacheLocation, baseDirectory: File) =
    with(LoadConfigHandler(cacheLocation, baseDirectory)) { handle(Unit) }
