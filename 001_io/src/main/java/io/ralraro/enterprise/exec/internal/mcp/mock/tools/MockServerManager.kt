/*
 * Keeps a registry of running mock servers keyed by mock ID and starts, stops, lists and describes
 * them, serializing those operations on the manager's own monitor. A start resolves the mode and,
 * for config mode, opens a scratch config and preflights its examples. It then creates a temporary
 * report directory, builds a MockCommand, and registers the runner before starting it. A stop asks
 * the runner to stop and, for config-based mocks, summarizes the stub usage reports found in the
 * scratch config's report directory. A JVM shutdown hook, or close(), stops every runner still in
 * the registry.
 */
package io.ralraro.enterprise.exec.internal.mcp.mock.tools

import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.enterprise.exec.internal.ctrf.McpReportInventory
import io.ralraro.enterprise.exec.internal.ctrf.ReportCollector
import io.ralraro.enterprise.exec.internal.mcp2.ConfigFilePathGuard
import io.ralraro.enterprise.exec.internal.mcp2.McpExampleValidator
import io.ralraro.enterprise.exec.internal.mcp2.ScratchConfigFile
import io.ralraro.enterprise.exec.internal.mcp2.openScratchConfig
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.exec.mcp.dto.AsyncApiOperation
import io.ralraro.enterprise.exec.mcp.dto.GraphQlOperation
import io.ralraro.enterprise.exec.mcp.dto.GrpcOperation
import io.ralraro.enterprise.exec.mcp.dto.McpExampleValidationResult
import io.ralraro.enterprise.exec.mcp.dto.MockListResult
import io.ralraro.enterprise.exec.mcp.dto.MockServerIdentity
import io.ralraro.enterprise.exec.mcp.dto.MockServerSummary
import io.ralraro.enterprise.exec.mcp.dto.MockStartResult
import io.ralraro.enterprise.exec.mcp.dto.MockStopResult
import io.ralraro.enterprise.exec.mcp.dto.OpenApiOperation
import io.ralraro.enterprise.exec.mcp.dto.TestOperationEvidence
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * The registry map and the example validator are injectable; the validator receives the scratch
 * config file and the caller's original config path.
 */
class MockServerManager(
    private val servers: ConcurrentHashMap<String, MockServerRunner> = ConcurrentHashMap(),
    private val exampleValidator: (File, String) -> McpExampleValidationResult = McpExampleValidator()::validatePaths,
    registerShutdownHook: Boolean = true
) : AutoCloseable {
    /**
     * Kept in a field because close() must remove the same Thread instance that init registered.
     */
    private val cleanupHook = Thread(::stopAllServers, "ralraro-mcp-mock-cleanup")
    private val registerShutdownHook = registerShutdownHook

    init {
        if (this.registerShutdownHook) {
            // Failures from addShutdownHook, such as the JVM already shutting down, are swallowed,
            // so construction does not fail on them.
            runCatching { Runtime.getRuntime().addShutdownHook(cleanupHook) }
        }
    }

    /**
     * Calls doStart directly, so unlike startServer any failure propagates as an exception instead
     * of an error result.
     */
    fun startMessage(args: StartMockServerArgs): String = doStart(args).message

    fun startServer(args: StartMockServerArgs): MockStartResult {
        // Resolved up front so that a failed start still reports what was requested.
        val requestedIdentity = runCatching {
            // Resolving the mode can throw for invalid arguments; the identity then falls back to
            // one built with "unknown".
            MockServerIdentity.from(args.mockId, MockStartMode.resolve(args))
        }.getOrElse {
            MockServerIdentity(args.mockId, "unknown")
        }
        return try {
            doStart(args)
        } catch (throwable: Throwable) {
            // These throwables are rethrown as they are instead of being turned into an error
            // result.
            if (throwable is VirtualMachineError || throwable is ThreadDeath || throwable is LinkageError) throw throwable
            val message = throwable.message ?: "Could not start mock server '${args.mockId}'."
            // If doStart registered the runner and then runner.start() threw, the registered
            // runner's identity is reported instead of the requested one.
            val identity = servers[args.mockId]?.identity ?: requestedIdentity
            MockStartResult(
                status = "error",
                message = message,
                mock = identity,
                diagnostics = throwable.suppressed.map { "Startup cleanup failed: ${it.message ?: it::class.simpleName}" }
            )
        }
    }

    /**
     * Holding the monitor makes the lookup, registration and start atomic with respect to
     * stopServer, listServers, findIdentity and stopAllServers.
     */
    private fun doStart(args: StartMockServerArgs): MockStartResult = synchronized(this) {
        val id = requireMockId(args.mockId)
        val active = servers[id]
        // An existing runner under the same ID wins; the new request's arguments are ignored and
        // no scratch config or directory is created.
        if (active != null) return@synchronized MockStartResult(
            status = "already_running",
            message = "Mock server '$id' is already running. Stop it before starting another one.",
            mock = active.identity
        )

        val mode = MockStartMode.resolve(args)
        val identity = MockServerIdentity.from(id, mode)
        // Only config mode gets a scratch config; direct mode carries a null, which later disables
        // usage reporting on stop.
        val scratch = when (mode) {
            is MockStartMode.Config -> ConfigFilePathGuard.runWithConfigPath(File(mode.configPath)) {
                openScratchConfig(mode.configPath)
            }
            is MockStartMode.Direct -> null
        }
        // Declared outside the try so the catch can delete the directory if it was created before
        // a later step failed.
        var reportInput: File? = null
        val runner = try {
            if (mode is MockStartMode.Config) {
                val preflight = exampleValidator(requireNotNull(scratch).configFile, mode.configPath)
                // A failed preflight throws IllegalArgumentException with the summary; the catch
                // below cleans up and rethrows it to the caller.
                require(preflight.status == "valid") { "Configured example preflight failed:\n${preflight.failureSummary()}" }
            }
            reportInput = Files.createTempDirectory("ralraro-mcp-mock-").toFile()
            val runtime = buildRuntime(mode, scratch, requireNotNull(reportInput))
            // The two-argument remove in onStopped deletes the entry only while it still maps to
            // this exact runner, so a late exit cannot evict a newer runner registered under the
            // same ID.
            MockServerRunner(
                command = runtime,
                server = scratch,
                identity = identity,
                logDirectory = reportInput,
                onStopped = { exitedRunner -> servers.remove(id, exitedRunner) }
            )
        } catch (throwable: Throwable) {
            // The try/finally deletes the report directory even when closing the scratch config
            // throws.
            try {
                scratch?.close()
            } finally {
                reportInput?.deleteRecursively()
            }
            throw throwable
        }

        // The runner is registered before start(), so if start() throws, startServer finds this
        // runner's identity in the map.
        servers[id] = runner
        runner.start()

        MockStartResult(
            status = "started",
            message = "Mock server '$id' started successfully.",
            mock = identity
        )
    }

    fun stopText(id: String): String = stopServer(id).text

    fun stopServer(id: String): MockStopResult = synchronized(this) {
        requireMockId(id)
        val running = servers[id]
        if (running == null) return@synchronized MockStopResult(
            text = "No mock server running with ID '$id'",
            mockId = id,
            status = "not_running"
        )

        // stop() reports failure by returning a Throwable; a non-null result is wrapped in
        // IllegalStateException with the original as its cause, and no result is built.
        val stopError = running.stop()
        if (stopError != null) {
            throw IllegalStateException("Failed to stop mock server '$id': ${stopError.message}", stopError)
        }

        // Only config-started runners hold a scratch config, so a direct-mode stop yields a null
        // inventory, the "not_applicable" statuses and empty reports and diagnostics.
        val inventory = running.server?.let {
            ReportCollector(
                mode = "stub",
                reportDirPath = it.handle.reportDirectory.toPath()
            ).buildSummary()
        }
        val message = "Mock server '$id' stopped successfully.${describeStubUsage(inventory)}"
        MockStopResult(
            text = message,
            mockId = id,
            status = "stopped",
            mock = running.identity,
            usageStatus = when {
                inventory == null -> "not_applicable"
                inventory.isUsable -> "complete"
                else -> "incomplete"
            },
            usageInterval = if (inventory == null) "not_applicable" else "cumulative_since_start",
            reports = inventory?.artifacts.orEmpty(),
            diagnostics = inventory?.diagnostics.orEmpty()
        )
    }

    fun findIdentity(id: String): MockServerIdentity? = synchronized(this) { servers[id]?.identity }

    /**
     * Rejects empty and whitespace-only IDs, such as "  "; any other ID is returned untrimmed.
     */
    private fun requireMockId(id: String): String = id.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("mockId is required")

    fun listText(): String = listServers().textContent

    /**
     * Both the summaries and the text are ordered by mock ID, the first by identity.mockId and the
     * second by map key.
     */
    fun listServers(): MockListResult = synchronized(this) {
        MockListResult(
            mocks = servers.values.sortedBy { it.identity.mockId }.map { runner ->
                MockServerSummary(runner.identity, runner.stateName)
            },
            textContent = describeRunning(servers.toSortedMap())
        )
    }

    /**
     * Direct-mode runners are described from their identity. Config-mode runners reload their
     * config on every call, and a load failure is written into the text instead of failing the
     * listing.
     */
    private fun describeRunning(running: Map<String, MockServerRunner>): String {
        if (running.isEmpty()) return "No mock servers running."

        // trimEnd drops the newline left by the final appendLine.
        return buildString {
            appendLine("Mock servers running:")
            running.forEach { (id, runner) ->
                appendLine("- ID: $id")
                val configFile = runner.server
                if (configFile == null) {
                    runner.identity.contractPaths.forEach { appendLine("  Spec: $it") }
                    runner.identity.port?.let { appendLine("  Port: $it") }
                    return@forEach
                }

                try {
                    loadContractSources(configFile).forEach { source ->
                        appendLine("  Spec: ${source.path}")
                        appendLine("  URL: ${source.baseUrl}")
                    }
                } catch (error: Exception) {
                    appendLine("  Failed to load config details: ${error.message}")
                }
            }
        }.trimEnd()
    }

    private fun loadContractSources(configFile: ScratchConfigFile): List<ContractSourceEntry> {
        val config = loadRalraroConfigIfAvailableElseDefault(configFile.configFile.path)
        // Flattens the mock entries of every specification source into one list.
        return config.specificationSources.flatMap { it.mock }.map { it.toContractSourceEntry() }
    }

    override fun close() {
        // The hook is removed first, so JVM exit does not run stopAllServers a second time after
        // close().
        if (registerShutdownHook) runCatching { Runtime.getRuntime().removeShutdownHook(cleanupHook) }
        stopAllServers()
    }

    private fun stopAllServers() {
        synchronized(this) {
            // Iterates over a snapshot copy, so entries removed while stopping do not change which
            // runners are visited.
            servers.toMap().forEach { (id, runner) ->
                // A failure is either thrown by stop() or returned from it.
                runCatching { runner.stop() }.getOrElse { it }?.let { error ->
                    System.err.println("[MockServerTool] Failed to stop mock '$id' during server shutdown: ${error.message}")
                }
            }
        }
    }

    /**
     * Both modes pass the report directory to toCliArgs; config mode also sets the working
     * directory to the scratch config path, and requireNotNull throws if that config is missing.
     */
    fun buildRuntime(
        mode: MockStartMode,
        configFile: ScratchConfigFile?,
        reportInputDirectory: File
    ): MockCommand =
        when (mode) {
            is MockStartMode.Config -> MockCommand(
                workingDirectory = requireNotNull(configFile).configFile.path
            ).apply {
                unmatchedArgs = mode.toCliArgs(reportInputDirectory.path).toMutableList()
            }

            is MockStartMode.Direct -> MockCommand().apply {
                unmatchedArgs = mode.toCliArgs(reportInputDirectory.path).toMutableList()
            }
        }

    /**
     * Builds the suffix appended after "stopped successfully.", which is why each branch starts
     * with a space. For example, one artifact with protocol P, specs a.yaml and b.yaml, and one
     * evidence "GET /x=S" gives " Stub usage reports:\n- P a.yaml, b.yaml: GET /x=S (CTRF: path)".
     */
    private fun describeStubUsage(inventory: McpReportInventory?): String {
        if (inventory == null) return ""
        if (inventory.artifacts.isEmpty()) return " No stub usage report was produced."
        return buildString {
            append(" Stub usage reports:")
            inventory.artifacts.forEach { artifact ->
                append("\n- ")
                append(artifact.protocol)
                append(" ")
                append(artifact.specifications.joinToString())
                append(": ")
                append(artifact.operations.joinToString { describeEvidence(it) })
                append(" (CTRF: ")
                append(artifact.ctrfPath)
                append(')')
            }
            inventory.diagnostics.forEach { append("\n- Evidence issue: $it") }
        }
    }

    /**
     * Formats one evidence item as the operation's identifying fields followed by "=" and its
     * coverage status; an OpenAPI operation GET /pets with status S becomes "GET /pets=S".
     */
    private fun describeEvidence(evidence: TestOperationEvidence): String {
        val operation = when (val operation = evidence.operation) {
            is OpenApiOperation -> "${operation.method} ${operation.path}"
            is AsyncApiOperation -> "${operation.action} ${operation.channel} ${operation.operation}"
            is GraphQlOperation -> "${operation.operationType} ${operation.operationName}"
            is GrpcOperation -> "${operation.packageName} ${operation.service} ${operation.rpc}"
        }
        return "$operation=${evidence.coverageStatus}"
    }
}
