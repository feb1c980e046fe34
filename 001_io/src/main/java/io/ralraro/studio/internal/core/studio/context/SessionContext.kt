package io.ralraro.studio.internal.core.studio.context

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.sessionId
import io.ralraro.studio.internal.core.studio.watch.FileWatcher
import java.nio.file.Path
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.services.SessionServices
import io.ralraro.studio.internal.core.studio.services.StudioServices

/** The services of the browser session that sent the current request. */
val PipelineContext<Unit, ApplicationCall>.services: SessionServices
    get() = StudioServices.from(this)

/** Watches the session's workspace and publishes its file changes; made on first use. */
val SessionServices.fileWatcher: FileWatcher2
    get() = component(FileWatcher2::class.java) { FileWatcher2(messenger, sessionId, rootPath = projectDirectory) }

/** The services of the browser session that sent the current request. */
fun PipelineContext<Unit, ApplicationCall>.session(): SessionServices = services

/** Who sent the current request; the session id names the user's working directory. */
class UserSettings(val userId: String)

fun PipelineContext<Unit, ApplicationCall>.userSettings(): UserSettings = UserSettings(call.sessionId)

/** The session's config, read from disk on each use. */
val SessionServices.ralraroConfig: RalraroConfig get() = config

/** The graph of references between the session's workspace files; made on first use. */
val SessionServices.dependencyWatcher: FileWatcher
    get() = component(FileWatcher::class.java) { FileWatcher(workingDir = Path.of(projectDirectory).toFile().canonicalFile.toPath()) }

/** Tells the session's browser that its file watchers were recreated. */
suspend fun SessionServices.emitWatcherReset() {
    messenger.publish(sessionId, StudioEvent(id = "WATCHER_RESET", type = StreamEventType.DATA, data = "{}"))
}

/** The current request as the export route sees it: the name of its user's folder under the Studio directory. */
class CurrentRequest(private val folderName: String) {
    fun targetPath(): String = folderName
}

fun PipelineContext<Unit, ApplicationCall>.currentRequest(): CurrentRequest =
    CurrentRequest(StudioServices.settingsOf(this).cacheDirName())
