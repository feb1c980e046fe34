/*
 * Starts, tracks and stops mock servers for API configs, keeping every running server in one deque
 * shared by all manager instances and filtering it by owner key for bulk stops. startServer builds
 * a handle and its event service for the config kind, registers the entry and publishes a process
 * event, then starts a lazy IO coroutine that starts the handle and blocks until the handle
 * reports running, fails, or the configured timeout passes. A start failure inside the coroutine
 * is recorded in an atomic reference and reported through publishStopped, which removes the
 * process event and the deque entry and closes the event service. stopServer takes the job and
 * handle out of the entry atomically, waits for a start still in progress, stops the handle and
 * publishes the stop. Mock data that reaches an event service is saved under the event id and
 * representation key and read back through loadMockData.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.core.loadRalraroConfigOrDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.Utilities
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.config.coverage.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.config.coverage.AsyncMockSettings
import io.ralraro.studio.internal.core.studio.config.coverage.MockEventStreamer
import io.ralraro.studio.internal.core.studio.services.config.coverage.SoapMockSettings
import io.ralraro.studio.internal.core.studio.config.coverage.WorkflowMockSettings
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import io.ralraro.studio.internal.core.studio.util.RunMode
import io.ralraro.studio.internal.core.studio.util.getServerHost
import io.ralraro.studio.internal.core.studio.mockserver.AsyncMockRunner
import io.ralraro.studio.internal.core.studio.mockserver.MockHandle
import io.ralraro.studio.internal.core.studio.mockserver.MockServerController
import io.ralraro.studio.internal.core.studio.mockserver.WorkflowMockRunner
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Every instance reads and writes the shared companion deque, but its bulk stop methods act only
 * on entries whose ownerKey equals this instance's ownerKey.
 */
class MockServerManager(
    private val stubStore: EventPublisher,
    private val mockDataStore: TempFileStore,
    private val repository: FileWatcher2,
    private val eventPublisher: ProcEventLog,
    private val ownerKey: String,
    private val configPath: String
) : MockLifecycleManager {

    /**
     * Arguments map by position: messenger becomes stubStore, store becomes mockDataStore,
     * procManager becomes repository and hub becomes eventPublisher.
     */
    constructor(session: StudioSession, ownerKey: String) : this(
        session.messenger,
        session.store,
        session.procManager,
        session.hub,
        ownerKey,
        session.configPath
    )

    companion object {
        // Lives in the companion, so it is shared across all instances; the concurrent deque lets
        // removeIf, filter and firstOrNull run from different threads without
        // ConcurrentModificationException. Entries are added only in publishStarted and removed
        // only in publishStopped.
        private val runningServers: ConcurrentLinkedDeque<ServerEntry> = ConcurrentLinkedDeque()

        // Passed to saveEntry as the serializer function, so each stored entry holds one MockData
        // as JSON.
        private fun serializeMockData(data: MockData): String {
            return Json.encodeToString(MockData.serializer(), data)
        }

        // Decodes the whole file as a nullable list, so a file holding JSON null yields null
        // instead of an exception; malformed JSON still throws from kotlinx.serialization.
        private fun readMockDataFile(file: File): List<MockData>? {
            return Json.decodeFromString<List<MockData>?>(ListSerializer(MockData.serializer()).nullable, file.readText()
            )
        }
    }

    /**
     * Lets createServerEntry return the handle and its event service together so startServer can
     * destructure them.
     */
    private data class MockServerWithSseEventPublisher(val mockServer: MockHandle, val sseEventPublisher: SseService)

    override fun startServer(
        config: StudioApiConfig,
        runMode: RunMode,
        isWatching: Boolean
    ): Result<MockStartResult> {
        /**
         * The random id keys the deque entry, the process event and every later stop or readiness
         * call, and is handed to the listener and service constructors.
         */
        val eventId = UUID.randomUUID().toString()

        try {
            val (mockServerHandle, sseEventPublisher) = createServerEntry(config, eventId)

            // Shared between the start coroutine, which sets it on an exception, and waitForStart,
            // which polls it.
            val failureRef = AtomicReference<Throwable?>(null)

            // The job is created lazily, so the entry is registered and the start event published
            // before the server can fail; otherwise the removal done by publishStopped on failure
            // could run before the add and leave an entry behind.
            val startJob = launchStart(mockServerHandle, sseEventPublisher, config, runMode, isWatching, failureRef)

            val entry = ServerEntry(
                apiConfig = config,
                eventId = eventId,
                sseService = sseEventPublisher,
                handleRef = AtomicReference(mockServerHandle),
                jobRef = AtomicReference(startJob),
                ownerKey = ownerKey,
                runMode = runMode,
            )
            publishStarted(entry, config, runMode, isWatching)

            // Start the server
            startJob.start()

            // Blocks the calling thread; a failure or timeout thrown by waitForStart lands in the
            // catch below, which stops the server.
            runBlocking { waitForStart(mockServerHandle, startJob, failureRef) }

            // Reached only after waitForStart saw the handle running; a job cancelled meanwhile is
            // still reported as a failure.
            if (startJob.isCancelled) return Result.failure(Exception("Mock server failed to start"))

            val startResult = buildStartResult(config, eventId, mockServerHandle)
            return Result.success(startResult)

        } catch (e: Exception) {
            // Uses the interface's default arguments; it returns false when the failure path in
            // launchStart has already removed the entry.
            stopServer(eventId)
            return Result.failure(e)
        }
    }

    /**
     * Stops only servers whose ownerKey matches this instance; others in the shared deque are left
     * running.
     */
    fun stopAllServers() {
        stopOwnedServers()
    }

    private fun createServerEntry(
        config: StudioApiConfig, eventId: String
    ): MockServerWithSseEventPublisher {
        // Each branch builds a coverage listener, an event service and a runner, then registers
        // two listeners on the service: one saves received mock data under eventId, the other
        // resets the runner.
        val (server, sseService) = when (config) {
            is AsyncApiMockServer -> {
                val listener =
                    ApiCoverageListener(eventId, stubStore, ownerKey, config::representations)
                val sseService = AsyncMockSettings(eventId, stubStore, listener, ownerKey)
                val runner = AsyncMockRunner(
                    eventId,
                    config,
                    sseService,
                    listener,
                    stubStore,
                    mockDataStore,
                    repository,
                    ownerKey,
                    configPath
                )
                sseService.addListener { mockServer: MockData, representation: DataRepresentation ->
                    storeMockData(eventId, mockServer, representation)
                }
                sseService.addListener { mockServer: MockData, representation: DataRepresentation ->
                    runner.reset()
                }
                runner to sseService
            }

            is GeneralApiConfig -> {
                val listener =
                    ApiCoverageListener(eventId, stubStore, ownerKey, config::representations)
                val sseService = MockEventStreamer(eventId, stubStore, listener, ownerKey)
                val runner =
                    MockServerController(
                        eventId,
                        config,
                        sseService,
                        listener,
                        stubStore,
                        mockDataStore,
                        repository,
                        ownerKey,
                        configPath
                    )
                sseService.addListener { mockServer: MockData, representation: DataRepresentation ->
                    storeMockData(eventId, mockServer, representation)
                }
                sseService.addListener { mockServer: MockData, representation: DataRepresentation ->
                    runner.reset()
                }
                runner to sseService
            }

            is SoapApiConfig -> {
                val listener =
                    ApiCoverageListener(eventId, stubStore, ownerKey, config::representations)
                val soapMockSettings = SoapMockSettings(eventId, stubStore, listener, ownerKey)
                // The SOAP branch reuses MockServerController and passes config.soapFeature() as
                // its config instead of the SoapApiConfig itself.
                val mockServerController = MockServerController(
                    eventId,
                    config.soapFeature(),
                    soapMockSettings,
                    listener,
                    stubStore,
                    mockDataStore,
                    repository,
                    ownerKey,
                    configPath
                )
                soapMockSettings.addListener { mockServer: MockData, representation: DataRepresentation ->
                    storeMockData(eventId, mockServer, representation)
                }
                soapMockSettings.addListener { mockServer: MockData, representation: DataRepresentation ->
                    mockServerController.reset()
                }
                mockServerController to soapMockSettings
            }
            is RestApiConfig -> {
                val listener =
                    ApiCoverageListener(eventId, stubStore, ownerKey, config::representations)
                // Unlike the other services, this one also receives mockDataStore.
                val workflowMockSettings = WorkflowMockSettings(eventId, stubStore, mockDataStore, listener, ownerKey)
                val workflowMockRunner = WorkflowMockRunner(
                    eventId,
                    config,
                    workflowMockSettings,
                    listener,
                    stubStore,
                    mockDataStore,
                    repository,
                    ownerKey,
                    configPath
                )
                workflowMockSettings.addListener { mockServer: MockData, representation: DataRepresentation ->
                    storeMockData(eventId, mockServer, representation)
                }
                workflowMockSettings.addListener { mockServer: MockData, representation: DataRepresentation ->
                    workflowMockRunner.reset()
                }
                workflowMockRunner to workflowMockSettings
            }
        }

        return MockServerWithSseEventPublisher(server, sseService)
    }

    private fun launchStart(
        mockServerHandle: MockHandle,
        sseEventPublisher: SseService,
        config: StudioApiConfig,
        runMode: RunMode,
        isWatching: Boolean,
        failureRef: AtomicReference<Throwable?>
    ): Job {
        // A fresh scope with no parent is created per start; the returned Job, stored in the
        // entry's jobRef, is the only way to cancel it.
        return CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            try {
                mockServerHandle.start()
            } catch (e: Throwable) {
                // Set before stopping and publishing so the next poll in waitForStart can rethrow
                // the original error.
                failureRef.set(e)
                logger.ofTheException(e, "Failed to start mock server")
                // Wrapped so an exception from stop cannot keep publishStopped from running.
                runCatching { mockServerHandle.stop() }

                // Reports with isError false and passes isWatching as isFinal.
                publishStopped(
                    sseEventPublisher,
                    config,
                    runMode,
                    Utilities.exceptionCauseMessage(e),
                    false,
                    isWatching
                )
            }
        }
    }

    /**
     * Polls every 250 ms, checking in order the coroutine's recorded failure, the handle's own
     * failure (which also cancels the job) and whether the handle is running.
     */
    suspend fun waitForStart(
        mockServerHandle: MockHandle,
        startJob: Job,
        failureRef: AtomicReference<Throwable?>
    ) {
        try {
            // The config is loaded on every call, so a changed timeout applies to the next start.
            val config = loadRalraroConfigOrDefault(configPath)
            // The limit comes from stubStartTimeoutInMilliseconds in the ralraro config at
            // configPath. Polling every 250 ms, a 10000 ms limit allows about 40 checks.
            withTimeout(config.stubStartTimeoutInMilliseconds) {
                while (true) {
                    // Rethrown directly, since the coroutine that set it has already finished and
                    // needs no cancel.
                    val startError0 = failureRef.get()
                    if (startError0 != null) throw startError0

                    val startError = mockServerHandle.failure
                    if (startError != null) {
                        startJob.cancel()
                        throw startError
                    }

                    if (mockServerHandle.isRunning) return@withTimeout
                    kotlinx.coroutines.delay(250)
                }

            }
        } catch (_: TimeoutCancellationException) {
            startJob.cancel()
            // Replaces the TimeoutCancellationException with a plain exception whose message names
            // the setting to raise.
            throw Exception("Timed out while starting the mock server, consider increasing the stub start timeout in ralraro config")
        }
    }

    private fun publishStarted(entry: ServerEntry, config: StudioApiConfig, runMode: RunMode, isWatching: Boolean) {
        runningServers.add(entry)
        // The event carries the same id as the deque entry and the host resolved through
        // getServerHost with a localhost fallback argument.
        eventPublisher.add(
            ProcEvent(
                type = runMode,
                specPath = config.specFile.path,
                id = entry.eventId,
                host = getServerHost("localhost"),
                port = config.portString
            )
        )
    }

    private fun buildStartResult(config: StudioApiConfig, eventId: String, mockServerHandle: MockHandle): MockStartResult {
        // For port 0 the url is empty; with host value h and port 9000 it becomes h:9000.
        return MockStartResult(
            specPath = config.specFile.path,
            port = config.port,
            // Without a configured host the server's own base URL is used
            url = if (config.port == 0) "" else if (StudioSettings.host.isNullOrBlank()) mockServerHandle.baseUrl else StudioSettings.host + ":" + config.port,
            message = "Mock server started successfully",
            eventId = eventId
        )
    }

    private fun storeMockData(name: String, data: MockData, representation: DataRepresentation) {
        // The stored entry is keyed by name plus representation.serializeToKey(), matching the key
        // loadMockData reads.
        mockDataStore.saveEntry(name, representation.serializeToKey(), data, ::serializeMockData)
    }

    /**
     * The name must be the eventId that storeMockData received for the same representation for the
     * lookup to match.
     */
    fun loadMockData(name: String, representation: DataRepresentation): List<MockData>? {
        return mockDataStore.readEntry(
            name,
            representation.serializeToKey(),
            ::readMockDataFile
        )
    }

    /**
     * Unlike waitForStart, checks isRunning before failure and uses the caller's timeout and
     * interval; for example timeoutMs 2000 and pollMs 500 give about four checks. All errors come
     * back inside the Result, a timeout as an exception naming the eventId.
     */
    override suspend fun awaitServerReady(eventId: String, timeoutMs: Long, pollMs: Long): Result<Unit> {
        val entry = runningServers.firstOrNull { it.eventId == eventId }
            ?: return Result.failure(Exception("Mock server not found for eventId $eventId"))

        return runCatching {
            withTimeout(timeoutMs) {
                while (true) {
                    // Read on every pass, so a concurrent stopServer that clears the reference
                    // ends the wait with a failure.
                    val handle = entry.handleRef.get()
                        ?: throw Exception("Mock server reference unavailable for eventId $eventId")

                    if (handle.isRunning) {
                        return@withTimeout
                    }

                    handle.failure?.let { throw it }
                    delay(pollMs)
                }
            }
        }.recoverCatching { e ->
            throw if (e is TimeoutCancellationException) Exception("Timed out waiting for mock server readiness for eventId $eventId") else e
        }
    }

    /**
     * Returns false when no entry has the id or its handle was already taken by an earlier stop.
     */
    override fun stopServer(eventId: String, isError: Boolean, shouldRestart: Boolean): Boolean {
        val entry = runningServers.firstOrNull { it.eventId == eventId } ?: return false

        // getAndSet hands the job and handle to exactly one caller, so two concurrent stops cannot
        // both stop the same handle.
        val startJob: Job? = entry.jobRef.getAndSet(null)
        val handle: MockHandle = entry.handleRef.getAndSet(null) ?: return false

        try {
            runBlocking {
                // While a start job is not cancelled, waits up to 20 s for the handle to report
                // running or failure before stopping it.
                if (startJob != null && !startJob.isCancelled) {
                    withTimeout(20_000) {
                        watchUntilDone(this, handle).join()
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            // The timeout is only logged and the stop goes ahead.
            println("Timeout waiting for server to be ready, attempting stop")
        }

        handle.stop()
        runBlocking {
            withTimeout(5000) {
                try {
                    startJob?.cancel()
                } catch (_: CancellationException) {
                    println("Mock server job has been cancelled by user")
                }
            }
        }
        // No reason is passed and shouldRestart becomes isFinal.
        publishStopped(entry.sseService, entry.apiConfig, entry.runMode,null, isError, shouldRestart)
        return true
    }

    /**
     * Launched in the caller's runBlocking scope, so join returns once the handle is running or
     * has reported a failure.
     */
    private fun watchUntilDone(scope: CoroutineScope, handle: MockHandle): Job = scope.launch {
        while (!handle.isRunning) {
            if (handle.failure != null) return@launch
            delay(250)
        }
    }

    private fun publishStopped(
        sse: SseService,
        config: StudioApiConfig,
        runMode: RunMode,
        reason: String? = null,
        isError: Boolean = false,
        isFinal: Boolean = false
    ) {
        // Builds the removal event from sse.getSessionId() with remove set, so it is matched by
        // that id, not by the entry object.
        eventPublisher.remove(
            ProcEvent(
                type = runMode,
                specPath = config.specFile.path,
                id = sse.getSessionId(),
                remove = true,
                host = getServerHost("localhost"),
                port = config.portString,
                errorMessage = reason
            )
        )

        // Entries are matched by eventId against the service's session id before the service is
        // closed.
        runningServers.removeIf { it.eventId == sse.getSessionId() }
        sse.close()
    }

    fun stopIdleServers(idleMs: Long) {
        // The filtered list is a copy, so stopServer can remove entries from the deque while this
        // loops; exceptions from a stop are not caught here.
        serversForOwner()
            .filter { it.isIdleFor(idleMs) }
            .forEach { stopServer(it.eventId) }
    }

    private fun stopOwnedServers() {
        serversForOwner().forEach {
            // Each stop is caught separately, so one failure does not skip the remaining servers.
            try {
                stopServer(it.eventId)
            } catch (e: Exception) {
                logger.log(e, "Failed to stop mock server ${it.eventId}")
            }
        }
    }

    private fun serversForOwner(): List<ServerEntry> {
        // Returns a new list, a snapshot taken at call time.
        return runningServers.filter { it.ownerKey == ownerKey }
    }
}
