package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.controller
import io.ralraro.studio.internal.core.studio.dto.ProxyData
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.services.StudioServices

/** The proxy of the current request's session, as the proxy routes use it. */
class ProxyService(private val session: StudioSession) {
    private val controller: ProxyController get() = session.controller

    /** Starts the session's proxy (a running one is stopped first). */
    fun start(config: ProxyConfig, serverPort: Int): Result<Unit> = controller.start(config, session.getRalraroConfig())

    fun isRunning(): Boolean = controller.getProxyDetails() != null

    /** host, port and targetBaseURL of the running proxy; null when none runs. */
    fun statusMap(): Map<String, String>? = controller.getProxyDetails()

    /** The recorded exchanges that match [request]. */
    fun proxyData(request: ProxyDataRequest): List<ProxyData> = controller.findMatchingTraffic(request)

    fun mock(request: ProxyDataRequest) = controller.addMock(request)

    fun unmock(request: ProxyDataRequest) = controller.removeMock(request)
}

/** What the proxy routes need of the running Studio: the session's proxy and Studio's own port. */
class StudioRuntime(private val context: PipelineContext<Unit, ApplicationCall>) {
    fun proxyService(): ProxyService = ProxyService(StudioServices.sessionOf(context))

    fun serverPort(): Int = context.call.request.local.localPort
}

fun StudioServices.runtime(context: PipelineContext<Unit, ApplicationCall>): StudioRuntime = StudioRuntime(context)

/** The current request's workspace: [projectDir] names its folder under the Studio directory. */
class WorkspaceFolder(private val folderName: String) {
    fun projectDir(): String = folderName
}

fun StudioServices.workspace(context: PipelineContext<Unit, ApplicationCall>): WorkspaceFolder =
    WorkspaceFolder(settingsOf(context).cacheDirName())
