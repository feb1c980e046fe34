/*
 * Runs one config file per call of execute, reporting progress as DATA events and finishing with a
 * single END or ERROR event. runConfig checks the file name, parses the config into test entries
 * and mock server configs, and stops any mocks that an earlier run of the same file left running.
 * It then starts and readiness-checks each mock, and runs the HTTP/SOAP tests before the AsyncAPI
 * tests. An ExecutionSession records the mocks and test entries of the run so that cleanup can
 * halt and stop them whether or not the run failed. A process-wide map keyed by canonical file
 * path lets the next run of the same file find mocks that are still up.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.async.internal.client.config.AsyncMockConfig
import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.SpecificationSourceEntry
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.core.utilities.validateTestOrStubUri
import io.ralraro.license.core.url.HttpUrlValidationResult
import io.ralraro.stub.extractPort
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.config.AsyncApiMockServer
import io.ralraro.studio.internal.core.studio.config.GeneralApiConfig
import io.ralraro.studio.internal.core.studio.config.MockLifecycleManager
import io.ralraro.studio.internal.core.studio.config.SoapApiConfig
import io.ralraro.studio.internal.core.studio.config.StudioApiConfig
import io.ralraro.studio.internal.core.studio.events.config.readiness.DefaultReadinessFactory
import io.ralraro.studio.internal.core.studio.events.config.readiness.ReadinessFactory
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.routes.MockServerRoutes
import io.ralraro.studio.internal.core.studio.util.RunMode
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.util.getConfigFileNames
import io.ralraro.studio.internal.core.studio.util.requireSpecType

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs a Ralraro config file end to end: it starts its mocks, waits for them to be ready, runs
 * its tests and then cleans up. Progress is streamed as events under keyPrefix.
 */
class RalraroRunExecutor(
    private val host: StudioSession,
    private val keyPrefix: String,
    private val portRange: String?,
    private val mockManager: MockLifecycleManager = host.server,
    private val readinessFactory: ReadinessFactory = DefaultReadinessFactory(mockManager)
) {

    companion object {
        /**
         * Holds the parsed result of one config file: the flattened test entries, the mock configs
         * already checked against the port range, and the session key.
         */
        private data class ExecutionInput(
            val testEntries: List<SpecificationSourceEntry>,
            val serverConfigs: List<StudioApiConfig>,
            val key: String
        )

        /**
         * Shared by every executor instance in the process, so runs of the same file through
         * different executors see one another's mocks. It maps a session key to the event ids of
         * the mocks that run started.
         */
        private val runningMocks = ConcurrentHashMap<String, Set<String>>()
        private const val CONFIG_TAG = "CONFIG"
        private const val MOCK_TAG = "MOCK"
        private const val READY_TAG = "READY"
        private const val TEST_TAG = "TEST"
        private const val CLEANUP_TAG = "CLEANUP"
    }

    /**
     * Each call publishes zero or more DATA events and then exactly one END or ERROR event under
     * keyPrefix. Every event carries key, so a caller can match them to this request.
     */
    suspend fun execute(key: String, file: File) {
        // Progress lines from every stage go through this lambda, so they all reach the same
        // stream as DATA events.
        val onLog: suspend (String) -> Unit = { message ->
            host.messenger.publish(keyPrefix, StudioEvent(key, StreamEventType.DATA, message))
        }

        // Any throwable from runConfig, whether a ContractException with a formatted message or
        // anything else, turns into the ERROR event below and is not rethrown.
        runCatching { runConfig(key, file, onLog) }
            .onSuccess {
                host.messenger.publish(keyPrefix, StudioEvent(key, StreamEventType.END, formatLog(CONFIG_TAG, "Execution complete")))
            }
            .onFailure {
                // runConfig messages already start with "[ERROR][TAG]", and this wraps them again
                // under CONFIG. For example, a mock failure reads "[ERROR][CONFIG] [ERROR][MOCK]
                // ... Check: ... Check: Review the latest stage log ...".
                host.messenger.publish(
                    keyPrefix,
                    StudioEvent(
                        key,
                        StreamEventType.ERROR,
                        formatError(
                            CONFIG_TAG,
                            it.message ?: "Execution failed",
                            "Review the latest stage log above and fix the reported configuration/runtime issue."
                        )
                    )
                )
            }
    }

    private suspend fun runConfig(key: String, file: File, onLog: suspend (String) -> Unit) {
        onLog(formatLog(CONFIG_TAG, "Starting execution for ${file.name}"))
        // The name is checked before parsing, so only files named in getConfigFileNames() reach
        // loadRalraroConfig.
        validateConfigFileName(file)
        // Parsing and mock validation, including the port range checks, happen here. A bad config
        // therefore fails before any previous mock is stopped or any new one is started.
        val input = loadExecutionInput(file)
        onLog(formatLog(CONFIG_TAG, "Loaded ${file.name} (tests=${input.testEntries.size}, mocks=${input.serverConfigs.size})"))
        // This uses the session key built from the canonical path, not the stream key, so a rerun
        // of the same file stops the mocks of the previous run.
        stopPreviousMocks(input.key, onLog)

        val executionSession = ExecutionSession(input.key, host, mockManager, onLog)
        // The suite event uses the session key as its id, while each test event gets a fresh UUID
        // from the session.
        val suiteEvent = ProcEvent(type = RunMode.SUITE, specPath = file.path, id = input.key)

        // The failure is caught rather than thrown at once, so the hub removal and cleanup below
        // always run before it propagates.
        val failure = runCatching {
            host.hub.add(suiteEvent)
            startMocks(input.serverConfigs, executionSession, onLog)
            // This is reached only when every mock has started and passed readiness. If a start
            // fails, the shared map keeps its old value, but cleanup still stops the mocks started
            // so far.
            runningMocks[input.key] = executionSession.getStartedMocks()
            runTests(key, input.testEntries, executionSession, onLog)
        }.exceptionOrNull()?.let {
            // ContractExceptions already carry a formatted stage message and pass through
            // unchanged. Anything else is wrapped with the CONFIG tag and described by
            // describeError.
            if (it is ContractException) {
                it
            } else {
                ContractException(
                    formatError(
                        CONFIG_TAG,
                        "Execution failed: ${describeError(it)}",
                        null
                    )
                )
            }
        }

        // Steps run in this order: the suite event is removed, then entries are halted and mocks
        // stopped, and only then is the captured failure rethrown.
        host.hub.remove(suiteEvent)
        executionSession.cleanup()
        failure?.let { throw it }
    }

    private suspend fun stopPreviousMocks(key: String, onLog: suspend (String) -> Unit) {
        // If nothing is recorded for the key, this stops nothing and logs nothing.
        val existing = runningMocks[key].orEmpty()
        if (existing.isNotEmpty()) {
            onLog(formatLog(CLEANUP_TAG, "Stopping ${existing.size} previously running mock(s)"))
        }
        existing.forEach { mockManager.stopServer(it) }
    }

    private suspend fun startMocks(
        configs: List<StudioApiConfig>,
        session: ExecutionSession,
        onLog: suspend (String) -> Unit
    ) {
        // Mocks start one at a time, in config order. The first one that fails to start or to
        // become ready throws, and the rest are not started.
        configs.forEach { config ->
            val name = config.specFile.name
            // A port of 0 or less means none was configured, so the log shows the specification
            // dependent port wording.
            val target = if (config.port > 0) "port=${config.port}" else "specification dependent port"
            onLog(formatLog(MOCK_TAG, "Starting mock: $name ($target)"))
            val startResult = mockManager.startServer(config, RunMode.MOCK, true)
            // The mock is recorded before its readiness check. A mock that starts but never
            // becomes ready is still stopped during cleanup.
            startResult.fold(
                onSuccess = {
                    session.recordStartedMock(it.eventId)
                    onLog(formatLog(MOCK_TAG, "Started mock: $name"))
                    awaitMockReadiness(config, it, onLog)
                },
                onFailure = {
                    throw ContractException(
                        formatError(
                            MOCK_TAG,
                            "Failed to start mock server for $name: ${it.message ?: "unknown error"}",
                            "Check mock port availability and specification validity."
                        )
                    )
                }
            )
        }
    }

    private suspend fun awaitMockReadiness(
        config: StudioApiConfig,
        result: MockStartResult,
        onLog: suspend (String) -> Unit
    ) {
        val specName = config.specFile.name
        onLog(formatLog(READY_TAG, "Waiting for readiness: $specName"))
        // The readiness strategy is chosen per config by the factory. Its check then receives both
        // the config and the start result, which holds the event id.
        val readinessResult = readinessFactory.create(config).check(config, result)
        // A failed result throws with the READY tag. A successful value is discarded, and only
        // reaching the next line matters.
        readinessResult.getOrElse { error ->
            throw ContractException(
                formatError(
                    READY_TAG,
                    "Mock readiness failed for $specName: ${error.message ?: "unknown error"}",
                    "Check target port, host reachability, and broker connectivity."
                )
            )
        }
        onLog(formatLog(READY_TAG, "Mock ready: $specName"))
    }

    private suspend fun runTests(
        key: String,
        tests: List<SpecificationSourceEntry>,
        session: ExecutionSession,
        onLog: suspend (String) -> Unit
    ) {
        onLog(formatLog(TEST_TAG, "Running configured tests"))
        // HTTP and SOAP tests always run before AsyncAPI tests. A thrown error, such as a missing
        // baseUrl, stops the run before any AsyncAPI entry starts.
        runCatching {
            val httpPassed = runHttpSpecTests(tests, session, onLog)
            val asyncPassed = runSpecTests(tests, session, onLog)
            // Both groups run to the end before this check. For example, HTTP passing and async
            // failing still gives one combined failure.
            if (!(httpPassed && asyncPassed)) {
                throw ContractException(
                    formatError(
                        TEST_TAG,
                        "One or more tests failed during execution.",
                        "Review failing test entries in the Test tab."
                    )
                )
            }
        }.onFailure {
            // Stage errors such as a bad baseUrl keep their own message. Other throwables are
            // wrapped with the TEST tag.
            if (it is ContractException) throw it
            throw ContractException(
                formatError(
                    TEST_TAG,
                    "Test execution failed: ${describeError(it)}",
                    "Check target service availability and test baseUrl settings."
                )
            )
        }.getOrThrow()
        onLog(formatLog(TEST_TAG, "All configured tests completed"))
    }

    /**
     * Returns true only when every OpenAPI and SOAP entry passed, and true when there are none.
     * Each entry gets its own TestRequestLambda, built with its own baseUrl and resiliency flag.
     */
    suspend fun runHttpSpecTests(
        entries: List<SpecificationSourceEntry>,
        session: ExecutionSession,
        onLog: suspend (String) -> Unit
    ): Boolean {
        return runSpecEntries(entries) { entry, specType, baseUrl ->
            val specFile = entry.specFile
            // Resiliency tests are enabled only when the entry's suite is exactly
            // ResiliencyTestSuite.all.
            val useResiliency = entry.resiliencyTestSuite == ResiliencyTestSuite.all
            val startMessage = "[TEST] Starting ${specType.value} tests: ${entry.specPathInConfig} (baseUrl=$baseUrl)"
            val successMessage = "[TEST] Completed ${specType.value} tests: ${entry.specPathInConfig}"
            val failureMessage = "[ERROR][TEST] ${specType.value.capitalizeFirstChar()} tests failed: ${entry.specPathInConfig}. Check: Review failing test cases in the Test tab."
            runSingleSpec(
                startMessage,
                successMessage,
                failureMessage,
                entry,
                { specFile.httpEvent(baseUrl, useResiliency, it) },
                session,
                onLog
            ) { TestRequestLambda(host, specFile, baseUrl, specType, useResiliency).runForUrl(it) }
        }
    }

    /**
     * Same contract as runHttpSpecTests, but only for AsyncAPI entries, and no baseUrl is needed.
     */
    suspend fun runSpecTests(
        entries: List<SpecificationSourceEntry>,
        session: ExecutionSession,
        onLog: suspend (String) -> Unit
    ): Boolean {
        return runAsyncSpecEntries(entries) { entry, specType ->
            val specFile = entry.specFile
            val startMessage = "[TEST] Starting ${specType.value} tests: ${entry.specPathInConfig}"
            val successMessage = "[TEST] Completed ${specType.value} tests: ${entry.specPathInConfig}"
            val failureMessage = "[ERROR][TEST] ${specType.value.capitalizeFirstChar()} tests failed: ${entry.specPathInConfig}. Check: Review failing test cases in the Test tab."
            runSingleSpec(startMessage, successMessage, failureMessage, entry, { specFile.asyncEvent(it) }, session, onLog) { AsyncTestRequestLambda(host, specFile).runForSpec(it) }
        }
    }

    /**
     * Only OpenAPI and SOAP entries are kept, and entries of other types are skipped silently.
     * requireSpecType runs for every entry before filtering, so its own errors can still surface
     * here.
     */
    suspend fun runSpecEntries(
        entries: List<SpecificationSourceEntry>,
        runner: suspend (SpecificationSourceEntry, SpecType, String) -> Boolean
    ): Boolean {
        // Every entry runs; an earlier failure does not skip the remaining ones.
        return entries.map { it to it.specFile.requireSpecType() }
            .filter { it.second == SpecType.OPENAPI || it.second == SpecType.SOAP }
            .fold(true) { allPassed, (entry, specType) ->
                val baseUrl = entry.baseUrl?.trim().orEmpty()
                // The baseUrl is trimmed first, so a missing value and one made only of spaces are
                // both rejected. This throws and ends the whole fold, and the entries after it do
                // not run.
                if (baseUrl.isBlank()) {
                    throw ContractException("Missing baseUrl for test spec: ${entry.specPathInConfig}")
                }
                val validation = validateTestOrStubUri(baseUrl)
                // Any validation result other than Success is rejected, and its name and message
                // are shown.
                if (validation != HttpUrlValidationResult.Success) {
                    throw ContractException("Invalid baseUrl '$baseUrl': ${validation.name} - ${validation.message}")
                }
                val passed = runner(entry, specType, baseUrl)
                // runner is called before the && is evaluated, so a false result does not skip
                // later entries. For example, results true, false, true give false.
                allPassed && passed
            }
    }

    suspend fun runAsyncSpecEntries(
        entries: List<SpecificationSourceEntry>,
        runner: suspend (SpecificationSourceEntry, SpecType) -> Boolean
    ): Boolean {
        // Every entry runs; an earlier failure does not skip the remaining ones.
        return entries.map { it to it.specFile.requireSpecType() }
            .filter { it.second == SpecType.ASYNC_API }
            .fold(true) { allPassed, (entry, specType) ->
                val passed = runner(entry, specType)
                allPassed && passed
            }
    }

    /**
     * The same generated key is used for the data store request, the hub event id and the runner.
     * This lets cleanup find and halt the entry later.
     */
    private suspend fun runSingleSpec(
        startMessage: String,
        successMessage: String,
        failureMessage: String,
        entry: SpecificationSourceEntry,
        eventBuilder: (String) -> ProcEvent,
        session: ExecutionSession,
        onLog: suspend (String) -> Unit,
        runner: suspend (String) -> Boolean
    ): Boolean {
        val key = session.registerEntry(entry)
        onLog(startMessage)
        val passed = sendAndAwait(key, eventBuilder(key)) { runner(key) }
        onLog(if (passed) successMessage else failureMessage)
        return passed
    }

    /**
     * The work is registered under key in the data store before its event is added to the hub. The
     * method then suspends until that work yields its result.
     */
    private suspend fun <T> sendAndAwait(
        key: String,
        event: ProcEvent,
        block: suspend () -> T
    ): T {
        val request = host.dataStore.async(key, block)
        host.hub.add(event)
        return request.await()
    }

    private fun loadExecutionInput(file: File): ExecutionInput {
        val config = parseConfig(file)
        val sources = config.specificationSources
        // Tests and mocks from all specification sources are flattened into two lists and keep
        // their source order.
        val tests = sources.flatMap { it.test }
        val mocks = sources.flatMap { it.mock }
        return ExecutionInput(tests, createMockServers(config, mocks), buildSessionKey(file))
    }

    /**
     * Any parse failure becomes a ContractException with the CONFIG tag. The parser's own message
     * is kept when it has one.
     */
    private fun parseConfig(file: File): RalraroConfig = runCatching { loadRalraroConfig(file.path) }
        .getOrElse { throw ContractException(
            formatError(
                CONFIG_TAG,
                "Invalid Ralraro config: ${it.message ?: "Unable to parse config"}",
                "Check YAML format, required fields, and referenced paths"
            )
        )}

    private fun validateConfigFileName(file: File) {
        // Only the bare file name is compared, so any directory is accepted as long as the name
        // matches a supported config name.
        if (file.name !in getConfigFileNames()) {
            throw ContractException(
                formatError(
                    CONFIG_TAG,
                    "Only Ralraro config files can be executed: ${getConfigFileNames().joinToString(", ")}",
                    "Rename the file to one of the supported config names."
                )
            )
        }
    }

    /**
     * The canonical path makes different relative paths to one file share a key. For example,
     * prefix "ws" and "/a/ralraro.yaml" give "ws::/a/ralraro.yaml".
     */
    private fun buildSessionKey(file: File): String = "$keyPrefix::${file.canonicalPath}"

    /**
     * Builds one server config per mock entry, throwing on the first invalid entry. OpenAPI
     * becomes GeneralApiConfig, SOAP wraps one, and AsyncAPI becomes AsyncApiMockServer. Any other
     * spec type is rejected.
     */
    private fun createMockServers(config: RalraroConfig, entries: List<SpecificationSourceEntry>): List<StudioApiConfig> {
        return entries.map { entry ->
            val specFile = entry.specFile
            // An explicit port takes priority. Otherwise the port is taken from baseUrl, and 0 is
            // used when neither gives one. For example, port 9000 together with a baseUrl gives
            // 9000.
            val port = entry.port ?: entry.baseUrl?.let { extractPort(it) } ?: 0
            val mockServerConfig = MockServerConfig(specFile.path, port).validate(portRange).getOrElse {
                throw ContractException(
                    formatError(
                        CONFIG_TAG,
                        "Invalid mock configuration for ${entry.specPathInConfig}: ${it.message ?: "unknown error"}",
                        "Check mock entries and configured ports."
                    )
                )
            }
            val specType = specFile.requireSpecType()
            // Only AsyncAPI entries read the broker settings from the whole config. Other types
            // use 0 in the broker port check below.
            val asyncMockConfig = if (specType == SpecType.ASYNC_API) AsyncMockConfig.from(config, specFile) else null
            validatePortRange(asyncMockConfig?.inMemoryBroker?.port ?: 0)
            validatePortRange(mockServerConfig.port)
            when (specType) {
                SpecType.OPENAPI -> GeneralApiConfig(specFile, mockServerConfig.port)
                SpecType.SOAP -> SoapApiConfig(GeneralApiConfig(specFile, mockServerConfig.port))
                SpecType.ASYNC_API -> {
                    // The broker port falls back to 0, and the flag is true only when the config
                    // defines an in-memory broker.
                    AsyncApiMockServer(
                        specFile,
                        asyncMockConfig?.inMemoryBroker?.port ?: 0,
                        asyncMockConfig?.inMemoryBroker != null
                    )
                }
                else -> throw ContractException(
                    formatError(
                        CONFIG_TAG,
                        "Arazzo mock execution via config is not supported",
                        "Remove unsupported consumes entries or use supported spec types."
                    )
                )
            }
        }
    }

    private fun validatePortRange(port: Int) {
        // Returns silently when the port is within portRange according to MockServerRoutes.
        // Otherwise it throws with the CONFIG tag.
        if (!MockServerRoutes.isPortOutOfRange(port, portRange)) return
        throw ContractException(
            formatError(
                CONFIG_TAG,
                "Port $port is outside allowed range $portRange",
                "Use a port within the configured $portRange."
            )
        )
    }

    private fun File.httpEvent(baseUrl: String, resi: Boolean, key: String) =
        ProcEvent(type = RunMode.TEST, specPath = path, id = key)

    private fun File.asyncEvent(key: String) =
        ProcEvent(type = RunMode.TEST, specPath = path, id = key)

    private fun formatLog(tag: String, message: String): String = "[$tag] $message"

    /**
     * For example, tag MOCK, message "x" and hint "y" give "[ERROR][MOCK] x Check: y". A null or
     * blank hint gives only "[ERROR][MOCK] x".
     */
    private fun formatError(tag: String, message: String, hint: String? = null): String = buildString {
        append("[ERROR][$tag] ")
        append(message)
        if (!hint.isNullOrBlank()) {
            append(" Check: ")
            append(hint)
        }
    }

    /**
     * Falls back to the class's simple name and then to "unknown error". The last case covers an
     * exception with no message whose class has no simple name.
     */
    private fun describeError(error: Throwable): String =
        error.message ?: error::class.simpleName ?: "unknown error"

    /**
     * Holds the state of a single runConfig call: the mocks it started and the test entries it
     * registered. cleanup is meant to be called once, at the end of that run.
     */
    class ExecutionSession(
        private val sessionKey: String,
        private val host: StudioSession,
        private val eventSink: MockLifecycleManager,
        private val logSink: suspend (String) -> Unit
    ) {
        private val startedMocks = mutableSetOf<String>()
        private val entriesById = mutableMapOf<String, SpecificationSourceEntry>()

        /**
         * A random UUID gives each test entry its own key, even when the same spec appears in the
         * config more than once.
         */
        fun registerEntry(entry: SpecificationSourceEntry): String {
            val key = UUID.randomUUID().toString()
            entriesById[key] = entry
            return key
        }

        fun recordStartedMock(eventId: String) {
            startedMocks += eventId
        }

        /**
         * Returns a copy, so the shared map never holds this session's live set.
         */
        fun getStartedMocks(): Set<String> = startedMocks.toSet()

        suspend fun cleanup() {
            // Test entries are halted before mocks are stopped, and the completion line is logged
            // last.
            haltRunningEntries()
            stopStartedMocks()
            logSink("[CLEANUP] Cleanup complete")
        }

        private suspend fun haltRunningEntries() {
            // Every registered entry gets an END event, published under the session id with the
            // spec's canonical path. Stopping is attempted only for keys still registered in the
            // data store.
            entriesById.forEach { (key, entry) ->
                if (host.dataStore.isRegistered(key)) {
                    // A failure while stopping one entry is swallowed, so the remaining entries
                    // are still halted and the mocks are still stopped.
                    runCatching { host.dataStore.stop(key) }
                }
                host.messenger.publish(
                    host.sessionId, StudioEvent(key, StreamEventType.END, "Execution halted by user"), entry.specFile.canonicalPath
                )
            }
        }

        private suspend fun stopStartedMocks() {
            if (startedMocks.isNotEmpty()) {
                logSink("[CLEANUP] Stopping ${startedMocks.size} started mock(s)")
            }
            // Mocks are stopped by the event ids recorded when they started.
            startedMocks.forEach { eventSink.stopServer(it) }
            // Drops the shared record, unless a later run has replaced it, so the next run for this
            // key does not try to stop these mocks again.
            runningMocks.remove(sessionKey, startedMocks.toSet())
        }
    }
}
