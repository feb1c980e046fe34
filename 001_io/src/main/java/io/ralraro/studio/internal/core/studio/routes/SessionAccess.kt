package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.ApplicationCall
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.context.services
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.asynctest.AsyncTestRunner
import io.ralraro.studio.internal.core.studio.asynctest.ContractTestService
import io.ralraro.studio.internal.core.studio.asynctest.WorkflowTestRunner
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.dto.ContextDiagram
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.WorkflowTestDataRequest
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.events.TaskRegistry
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import io.ralraro.studio.internal.core.studio.context.dependencyWatcher
import io.ralraro.studio.internal.core.studio.context.fileWatcher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.services.SessionServices
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.settings.StudioSettings
import java.io.File

/**
 * The [StudioSession] of the current request's session (its test runners, example services, mock
 * manager and proxy), made on first use; it shares the session's event log, publisher and tasks.
 */
fun StudioServices.sessionOf(context: PipelineContext<Unit, ApplicationCall>): StudioSession = from(context).studioSession

val SessionServices.studioSession: StudioSession
    get() = component(StudioSession::class.java) {
        StudioSession(
            sessionId, StudioSettings.cacheLocation(), projectDirectory, configPath, StudioSettings,
            hub = hub, messenger = messenger, dataStore = dataStore,
            // The session's watchers are shared, so each file change is published once.
            fileWatcher = dependencyWatcher, procManager = fileWatcher,
        )
    }

/**
 * Stops the session's file watcher, runs [onStop] (e.g. to recreate the working directory) and
 * returns a new watcher of the session's directory.
 */
@Synchronized
fun SessionServices.restart(onStop: () -> Unit): FileWatcher2 {
    // A StudioSession also has a config watcher on the file watcher; its restart replaces both.
    val studio = existing(StudioSession::class.java)
        ?: return release(FileWatcher2::class.java).let { onStop(); fileWatcher }
    return studio.restart(onStop).also { replace(FileWatcher2::class.java, it) }
}

/** The services of the current request's session, as the route objects name them. */
val PipelineContext<Unit, ApplicationCall>.studioServices: SessionServices get() = services

/** The session's file watcher, which records the files Studio itself writes so it can skip their events. */
fun SessionServices.eventRecorder(): FileWatcher2 = fileWatcher

/** The session's config, read from disk on each use. */
fun SessionServices.ralraroConfig(): RalraroConfig = config

/** The session's queue of tasks; a test run waits there until the browser starts it. */
fun StudioSession.testRunner(): TaskRegistry = dataStore

fun StudioSession.contractTestService(): ContractTestService = fileSync

fun StudioSession.asyncTestRunner(): AsyncTestRunner = projectSync

/** The session's log of process events (tests, mocks), forwarded to its browser. */
fun StudioSession.eventHub(): ProcEventLog = hub

/** Queues [block] as the task [name]; its result is reported through the session's events. */
fun TaskRegistry.publishResult(name: String, block: suspend () -> Boolean) = register(name) { block() }

/** True while the task [name] is queued or running. */
fun TaskRegistry.isRunning(name: String): Boolean = isRegistered(name)

fun ProcEventLog.send(event: ProcEvent) = add(event)

/** The session's mock servers (started from Studio or by a config run). */
fun SessionServices.mockServerManager(): MockServerManager = studioSession.server

/** The results of the session's workflow runs, by run id. */
fun SessionServices.testResults(): WorkflowTestRunner = studioSession.storeSync

/** The context diagrams of the session's workflow runs, by run id. */
fun SessionServices.contextDiagramRepository(): WorkflowTestRunner = studioSession.storeSync

fun WorkflowTestRunner.findTestData(runId: String, request: WorkflowTestDataRequest): List<TestData>? = getTestData(runId, request)

fun WorkflowTestRunner.findByEventId(runId: String): List<ContextDiagram>? = getContextDiagrams(runId)

/** The folder of a user's workspace, named [name], under [base]. */
fun CacheLocation.resolveFolder(base: File, name: String): File = resolve(base, name)

/** The name of the session's folder under the Studio directory. */
fun StudioSession.workspace(): String = StudioServices.registrationOf(sessionId)?.cacheDirName().orEmpty()

/** The files the session's runs saved (test data, diagrams), by run id. */
fun SessionServices.diagramRepository(): TempFileStore = studioSession.store

/** The text of the entry [diagramId] of the run [runId], read by [read]; null when there is none. */
fun TempFileStore.readDiagram(runId: String, diagramId: String, read: (File) -> String): String? = readEntry(runId, diagramId, read)

/** The folder of a user's workspace (its Arazzo settings and exported flows), named [name], under [base]. */
fun CacheLocation.resolveSettingsFile(base: File, name: String): File = resolve(base, name)

fun CacheLocation.resolveFile(base: File, name: String): File = resolve(base, name)

/** The session's config file as the workflow routes see it: the name of its folder under the Studio directory. */
class ConfigFileWrapper(private val folderName: String) {
    fun externalDirectory(): String = folderName
}

fun StudioServices.getConfigFileWrapper(context: PipelineContext<Unit, ApplicationCall>): ConfigFileWrapper =
    ConfigFileWrapper(settingsOf(context).cacheDirName())
