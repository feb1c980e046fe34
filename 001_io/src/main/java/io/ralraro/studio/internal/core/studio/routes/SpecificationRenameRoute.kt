/*
 * Plans a specification rename over HTTP and, when the plan can run, queues the rename as a
 * background task for the session. The request handler resolves the config path under the cache
 * directory, asks a planner for prepared state, and answers with the plan alone or the plan plus a
 * new task id. The queued task resolves state again, runs the renamer, moves the watched path of
 * the selected specification, and publishes the result as a DATA event followed by an END event to
 * the requesting session. Exceptions inside the task become result objects, so the END event is
 * still published.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.RenameReason
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenameRequest
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenameResult
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenameStatus
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.fileops.safe.SpecificationRenamer
import io.ralraro.studio.internal.core.studio.rename.ConfigRenamer
import io.ralraro.studio.internal.core.studio.rename.RenameDiscoverer
import io.ralraro.studio.internal.core.studio.rename.RenamePlanner
import io.ralraro.studio.internal.core.studio.rename.SpecificationRenamer as RenameChecker
import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedSpecificationRename
import io.ralraro.studio.internal.core.studio.rename.validation.RenameValidator
import io.ralraro.studio.internal.core.studio.sessionId
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Path
import java.util.UUID

/**
 * Mounts the rename endpoint; the default renamer takes cacheLocation as its mode, and callers can
 * pass another renamer.
 */
fun Route.registerRenameRoute(
    file: File,
    cacheLocation: CacheLocation,
    renamer: SpecificationRenamer = SpecificationRenamer(mode = cacheLocation)
) {
    post("/specification/rename") {
        // A fresh planner is built on each request, reading the current session's hub as its
        // process log.
        val planner = createRenamePlanner(StudioServices.sessionOf(this).hub, cacheLocation)
        val renameRequest = call.receive<SpecificationRenameRequest>()
        // The config path comes from resolving the settings' cache directory name against file
        // through cacheLocation.
        val configFile = StudioServices.settingsOf(this).cacheDirName().let { cacheLocation.resolve(file, it).toPath() }
        val preparedRename = planner.resolveRenameState(configFile, renameRequest)
        // Prepared state carries its own plan; only without it does planRename compute one.
        val response = preparedRename?.plan ?: planner.planRename(configFile, renameRequest)

        // No prepared state or a non-executable plan means the plan is answered directly and
        // nothing is registered.
        if (preparedRename == null || !response.executable) {
            call.respond(response); return@post
        }

        // The rename runs in the background; its result is streamed to the requesting session.
        val sessionId = UUID.randomUUID().toString()
        val studio = StudioServices.sessionOf(this)
        launchRename(sessionId, call.sessionId, studio, configFile, renameRequest, preparedRename, renamer, planner)
        call.respond(response.copy(taskId = sessionId))
    }
}

private fun launchRename(
    sessionId: String, reqSessionId: String, studio: StudioSession, configFile: Path,
    renameRequest: SpecificationRenameRequest, preparedRename: PreparedSpecificationRename,
    renamer: SpecificationRenamer, planner: RenameChecker
) {
    // Queued under the returned task id; the browser starts it (POST /task/start).
    studio.dataStore.register(sessionId) {
        // Any exception from the rename becomes a FAILED result with refreshRequired set, so a
        // status is always sent.
        val result = try {
            executeRename(studio, configFile, renameRequest, preparedRename, renamer, planner)
        } catch (error: Exception) {
            logger.debug(error)
            SpecificationRenameResult(
                status = SpecificationRenameStatus.FAILED,
                message = "Specification rename failed. Reload the affected workspace.",
                refreshRequired = true
            )
        }
        sendRenameStatus(sessionId, reqSessionId, studio, result)
    }
}

private suspend fun executeRename(
    studio: StudioSession, configFile: Path, renameRequest: SpecificationRenameRequest,
    preparedRename: PreparedSpecificationRename, renamer: SpecificationRenamer, planner: RenameChecker
): SpecificationRenameResult {
    // State is resolved again at run time, so the renamer receives both the state prepared at
    // request time and the current one.
    val current = planner.resolveRenameState(configFile, renameRequest)
    val renamed = renamer.execute(configFile, preparedRename, current)
    // Results that did not succeed go back unchanged and the file watcher is left alone.
    if (renamed.status != SpecificationRenameStatus.SUCCEEDED) return renamed
    try {
        // Only the first mapping marked SELECTED_SPECIFICATION is followed; with none, the result
        // is returned as it is.
        val selectedRenamePath = renamed.pathMappings.firstOrNull {
            it.reason == RenameReason.SELECTED_SPECIFICATION
        } ?: return renamed
        studio.fileWatcher.renamePath(Path.of(selectedRenamePath.sourcePath), Path.of(selectedRenamePath.destinationPath))
    } catch (error: Exception) {
        logger.debug(error)
        // A watcher failure keeps the SUCCEEDED status from the renamer but sets refreshRequired
        // and replaces the message.
        return renamed.copy(
            status = SpecificationRenameStatus.SUCCEEDED,
            message = "Rename completed, but Studio state could not refresh. Reload the affected workspace.",
            refreshRequired = true
        )
    }
    return renamed
}

private suspend fun sendRenameStatus(
    sessionId: String, reqSessionId: String, studio: StudioSession,
    result: SpecificationRenameResult
) {
    // The finally block publishes END even if encoding or publishing the DATA event throws; that
    // exception still propagates afterwards.
    try {
        studio.messenger.publish(
            reqSessionId, StudioEvent(sessionId, StreamEventType.DATA, Json.encodeToString(result))
        )
    } finally {
        studio.messenger.publish(
            reqSessionId, StudioEvent(sessionId, StreamEventType.END, "Specification rename complete")
        )
    }
}

// The session's running tests and mocks (its process events) block a rename of their specs.
private fun createRenamePlanner(processes: ProcEventLog, cacheLocation: CacheLocation): RenameChecker {
    val validator = RenameValidator(cacheLocation)
    val discoverer = RenameDiscoverer()
    // The planner gets exactly one discoverer and one ConfigRenamer, each wrapped in a
    // single-element list.
    return RenameChecker(validator, RenamePlanner(listOf(discoverer), listOf(ConfigRenamer())), processes)
}
