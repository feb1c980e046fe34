package io.ralraro.studio.internal.core.studio.session

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.asynctest.WorkflowTestRunner
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestRequest
import io.ralraro.studio.internal.core.studio.events.TaskRegistry
import io.ralraro.studio.internal.core.studio.routes.studioSession
import io.ralraro.studio.internal.core.studio.services.SessionServices
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.util.ProcEventLog

/** The services of the current request's session, as the workflow routes name them. */
object RalraroSession {
    fun get(context: PipelineContext<Unit, ApplicationCall>): Session = Session(StudioServices.from(context))

    /** The session's workspace: its folder under the Studio directory. */
    fun workspace(context: PipelineContext<Unit, ApplicationCall>): Workspace =
        Workspace(StudioServices.settingsOf(context).cacheDirName())

    class Session(private val services: SessionServices) {
        fun tasks(): Tasks = Tasks(services.tasks())

        // The session's workflow runner also keeps the runs' results and context diagrams.
        fun workflows(): Workflows = Workflows(services.studioSession.storeSync)

        fun events(): Events = Events(services.hub)
    }

    /** Queues a run under its id; the browser starts it (POST /task/start) once it listens to its events. */
    class Tasks(private val registry: TaskRegistry) {
        fun start(id: String, block: suspend () -> Unit) = registry.register(id, block)
    }

    class Workflows(private val runner: WorkflowTestRunner) {
        fun test(id: String, request: WorkflowTestRequest) = runner.runWorkflowTest(id, request)
    }

    /** The session's process events (runs, mocks, proxy), forwarded to its browser. */
    class Events(private val log: ProcEventLog) {
        fun emit(event: ProcEvent) = log.add(event)
    }

    class Workspace(private val folderName: String) {
        fun treeContext(): String = folderName
    }
}
