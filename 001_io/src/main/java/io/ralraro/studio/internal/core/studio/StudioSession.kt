/*
 * Holds the collaborators of one studio session and wires their events together. The constructor
 * defaults build a shared event log, publisher, temp store and task registry, which the test
 * runners, mock server and watchers all reuse. File changes reported by the FileWatcher2 become
 * events for the canonical-path FileWatcher. Each ProcEvent that reaches the log is serialized to
 * JSON and published on the session's coroutine scope. restart swaps in a fresh FileWatcher2 and
 * ConfigWatcher, and close shuts everything down.
 */
package io.ralraro.studio.internal.core.studio

import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.asynctest.AsyncTestRunner
import io.ralraro.studio.internal.core.studio.asynctest.ContractTestService
import io.ralraro.studio.internal.core.studio.asynctest.WorkflowTestRunner
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.events.ConfigWatcher
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.events.TaskRegistry
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import io.ralraro.studio.internal.core.studio.util.loadConfigOrDefault
import io.ralraro.studio.internal.core.studio.watch.FileWatcher
import java.io.Closeable
import java.io.File
import java.nio.file.Path
import java.nio.file.WatchEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Default arguments are evaluated in order, so each default can use the ones before it: messenger
 * wraps hub, and the test services, watchers and server are all built around the same messenger,
 * store and dataStore instances.
 */
class StudioSession(
    val sessionId: String, private val context: CacheLocation, val projectDirectory: String,
    val configPath: String, private val clientInfo: StudioSettings,
    val store: TempFileStore = TempFileStore(),
    val hub: ProcEventLog = ProcEventLog(),
    val messenger: EventPublisher = EventPublisher(hub),
    val dataStore: TaskRegistry = TaskRegistry(),
    val fileSync: ContractTestService = ContractTestService(
        studioContext = messenger, testDataStore = store, host = sessionId,
        workingDirectory = projectDirectory, configFileName = configPath,
        eventSink = dataStore
    ),
    val projectSync: AsyncTestRunner = AsyncTestRunner(
        eventHub = messenger, testDataStore = store, sessionId = sessionId,
        reportDirectory = configPath,
        runConfig = dataStore
    ),
    val storeSync: WorkflowTestRunner = WorkflowTestRunner(messenger, store, sessionId, dataStore, configPath),
    // The AsyncAPI and OpenAPI example services (procHandler, pathResolver) and the proxy
    // (controller) are made on first use, in StudioSessionParts.kt.

    val fileWatcher: FileWatcher = FileWatcher(
        mode = context,
        workingDir = Path.of(projectDirectory).toFile().canonicalFile.toPath()
    ),

    var procManager: FileWatcher2 =
        FileWatcher2(messenger, sessionId, rootPath = projectDirectory),

    var processRunner: ConfigWatcher = ConfigWatcher(projectDirectory, sessionId, procManager, messenger),

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),

    val server: MockServerManager = MockServerManager(
        messenger, store, procManager, hub, sessionId,
        configPath = configPath
    ),
) : Closeable {
    // Read-only views of private constructor values, for other code in the module.
    internal val cacheLocation get() = context
    internal val clientSettings get() = clientInfo
    internal val sessionScope get() = scope


    // Loads the config from configPath on every call, with nothing cached here.
    fun getRalraroConfig(): RalraroConfig = loadConfigOrDefault(configPath)

    // Runs after every constructor property is set, so the initial procManager gets subscribed and
    // the hub listener forwards events to this session.
    init {
        subscribe(procManager)
        hub.listener = { forwardProcEvent(this,it) }
    }

    // Each step is wrapped on its own so that a failure in one does not skip the rest. The scope
    // is cancelled last, which also cancels any publish coroutines still pending.
    override fun close() {
        try { server.stopAllServers() } catch (_: Exception) {}
        try { processRunner.close() } catch (_: Exception) {}
        try { procManager.close() } catch (_: Exception) {}
        try { fileWatcher.close() } catch (_: Exception) {}
        try { dataStore.close() } catch (_: Exception) {}
        scope.cancel()
    }

    // Synchronized so that concurrent restarts cannot interleave the swap. The old watchers are
    // closed before onStop runs. The new FileWatcher2 gets its listener before the ConfigWatcher
    // is built on it, so file events reach handleFileEvent. The returned watcher is the one now
    // held in procManager.
    @Synchronized
    fun restart(onStop: () -> Unit): FileWatcher2 {
        try { processRunner.close() } catch (_: Exception) {}
        try { procManager.close() } catch (_: Exception) {}
        onStop()
        procManager = FileWatcher2(
            eventSender = messenger,
            sessionId = sessionId,
            rootPath = projectDirectory
        )

        subscribe(procManager)

        processRunner = ConfigWatcher(
            baseDir = projectDirectory,
            configKey = sessionId,
            watcher = procManager,
            eventSink = messenger
        )

        return procManager
    }


    // The publish runs in a launched coroutine, so the call returns at once. The try covers only
    // starting the coroutine, not failures inside publish.
    fun emitWatcherReset() {
        try {
            scope.launch {
                val event = StudioEvent(
                    id = "WATCHER_RESET",
                    type = StreamEventType.DATA,
                    data = "{}"
                )
                messenger.publish(sessionId, event)
            }
        } catch (e: Exception) {
            logger.log(e, "Failed to emit WATCHER_RESET event: ${e.message}")
        }
    }

    private fun subscribe(watcher: FileWatcher2) {
        watcher.addListener { file, kind -> handleFileEvent(this,file, kind) }
    }

    // Encoding happens on the caller's thread, so a serialization error is logged here. The
    // publish itself runs later on the session scope, under the event id process.
    private fun forwardProcEvent(session: StudioSession,event: ProcEvent) {
        try {
            val data = Json.encodeToString(ProcEvent.serializer(), event)
            session.scope.launch {
                val studioEvent = StudioEvent("process", StreamEventType.DATA, data)
                session.messenger.publish(session.sessionId, studioEvent)
            }
        } catch (e: Exception) {
            logger.log(e, "Error when handling an event from ProcManager: ${e.message}")
        }
    }

    // When fromEvent yields null, the change is dropped and nothing is submitted.
    private fun handleFileEvent(session: StudioSession, file: File, kind: WatchEvent.Kind<*>) {
        // A deleted entry can no longer be checked for being a directory
        val isDirectory = if (kind.name() == "ENTRY_DELETE") null else file.isDirectory

        val path = file.toPath()

        val fileEvent = session.fileWatcher.fromEvent(path, kind.name(), isDirectory) ?: return

        session.fileWatcher.submit(fileEvent)
    }
}
