package io.ralraro.studio.internal.core.studio.context

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.services.SessionServices
import io.ralraro.studio.internal.core.studio.services.StudioServices

/** The services of the browser session that sent the current request. */
val PipelineContext<Unit, ApplicationCall>.services: SessionServices
    get() = StudioServices.from(this)

/** Watches the session's workspace and publishes its file changes; made on first use. */
val SessionServices.fileWatcher: FileWatcher2
    get() = component(FileWatcher2::class.java) { FileWatcher2(messenger, sessionId, rootPath = projectDirectory) }
