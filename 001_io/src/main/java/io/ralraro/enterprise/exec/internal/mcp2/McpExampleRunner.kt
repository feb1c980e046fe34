/*
 * Runs one MCP-requested Ralraro operation against a scratch copy of a config file and turns
 * whatever happened into a tool result. `run` drives a fixed sequence: license check, open the
 * scratch config, record mocked spec paths, example preflight, optional filter edit, run the
 * command with captured streams, read the reports, then compare the persisted config with its
 * recorded identity. `RunState` accumulates what each step learned, and `RunLog` gathers failure
 * lines and warning lines. Both are read after the sequence to save the command log and build the
 * result. A non-fatal throwable stops the sequence but still produces a result, and the scratch
 * config is closed on every path.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.tools.captureStandardStreams
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.config.FilterTarget
import io.ralraro.enterprise.exec.internal.config.RalraroConfigEditor
import io.ralraro.enterprise.exec.internal.ctrf.McpReportInventory
import io.ralraro.enterprise.exec.internal.ctrf.ReportCollector
import io.ralraro.enterprise.exec.internal.mapping.McpResultMapper
import io.ralraro.enterprise.exec.internal.mapping.TestRunResult
import io.ralraro.enterprise.exec.internal.mapping.McpTestToolResult as ToolResult
import io.ralraro.enterprise.exec.mcp.dto.McpExampleValidationResult
import io.ralraro.enterprise.runtime.ExitCode
import org.fusesource.jansi.AnsiConsole
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.UUID

/**
 * The license check and example validation are plain function parameters with defaults, so either
 * can be replaced by any function with the same shape.
 */
class McpExampleRunner(
    private val recorder: McpResultMapper = McpResultMapper(),
    private val licenseProvider: () -> McpLicenseCheckResult = McpLicenseChecker::check,
    private val exampleValidator: (File, String) -> McpExampleValidationResult =
        McpExampleValidator()::validatePaths,
) {
    fun run(
        operation: String,
        configPath: String,
        requestedFilter: String?,
        command: (File) -> Int,
    ): ToolResult {
        // State is created before the `try` so the catch block and result building can read
        // whatever steps completed. If canonicalizing `configPath` throws, `configFile` is null
        // and the raw path is reported instead.
        val state = RunState(
            request = RunRequest(
                operation = operation,
                configPath = configPath,
                configFile = runCatching { File(configPath).canonicalFile }.getOrNull(),
                requestedFilter = requestedFilter,
                runId = UUID.randomUUID().toString(),
                startedAt = Instant.now(),
            ),
        )
        val log = RunLog()
        // Declared outside the `try` so `finally` can close it even when a later step throws. It
        // stays null if opening the scratch config itself fails.
        var scratchConfig: ScratchConfigFile? = null

        try {
            checkLicense()
            // `also` stores the handle before any later step can throw, so the scratch file is
            // never left unclosed.
            val context = openScratchConfig(configPath, state.request.runId).also { scratchConfig = it }.handle
            state.setTarget(context)
            recordSpecs(context, state)

            // A failed preflight skips the command entirely. `markFailed` then supplies a FAILURE
            // exit code so `resolvedExitCode` is not null.
            if (preflightExamples(context, configPath, log)) {
                prepareRunDir(
                    context = context,
                    requestedFilter = requestedFilter,
                )
                state.setCommand(runCommand(
                    context = context,
                    command = command,
                    log = log,
                ))
                recordReports(context = context, state = state, log = log)
                // Runs after reports are read. A change to the persisted config during the run
                // becomes a failure line, which makes `verified` false.
                checkConfigIdentity(context, log)
            } else {
                state.markFailed()
            }
        } catch (throwable: Throwable) {
            // JVM-level errors propagate unchanged, though `finally` still closes the scratch
            // config.
            if (throwable.isFatal()) throw throwable
            // Marks an execution error only when neither a command exit code nor a preflight
            // failure code exists. For example, a failed license check leaves both null, so
            // `executionError` is true. An exception inside `recordReports` comes after the
            // command ran, so it stays false.
            state.updateCleanup()
            log.addFailure(throwable.message ?: throwable::class.simpleName ?: "Ralraro execution failed.")
            // `context` exists only if the scratch config was opened, so the identity check is
            // skipped for earlier failures.
            state.context?.let { context -> checkConfigIdentity(context, log) }
        } finally {
            closeScratchConfig(scratchConfig, log)
        }

        // Runs after `finally`, so the saved log contains every failure line, including those
        // added by the catch block.
        val saved = collectLog(
            state = state,
            log = log,
        )
        return recorder.toToolResult(
            buildRunResult(
                state = state,
                log = log,
                saved = saved,
                finishedAt = Instant.now(),
            ),
        )
    }

    private fun checkLicense() {
        val check = licenseProvider()
        // `require` throws `IllegalArgumentException`. `run` catches it and records the message,
        // including the remedy text, as a failure.
        require(check.isValid) { "License preflight failed. ${check.remedy}" }
    }

    private fun recordSpecs(
        context: McpExecutionContext,
        state: RunState,
    ) {
        loadSpecPaths(context.effectiveConfigFile).also { specs ->
            state.setSpecs(
                specs = specs,
                status = statusFor(state.request.operation, specs),
            )
        }
    }

    /**
     * The initial dependency status before any reports are read. For example, `run_test_suite`
     * with two mocked specs starts INCOMPLETE and becomes COMPLETE only if the stub inventory is
     * usable. Any other operation starts PENDING and keeps that status, because no stub inventory
     * is built for it.
     */
    private fun statusFor(
        operation: String,
        specs: List<String>,
    ): ExecutionStatus =
        when {
            specs.isEmpty() -> ExecutionStatus.NOT_APPLICABLE
            operation == "run_test_suite" -> ExecutionStatus.INCOMPLETE
            else -> ExecutionStatus.PENDING
        }

    private fun preflightExamples(
        context: McpExecutionContext,
        configPath: String,
        log: RunLog,
    ): Boolean {
        val validation = exampleValidator(context.effectiveConfigFile, configPath)
        // Only the exact status string "valid" passes; anything else fails the preflight.
        if (validation.status == "valid") return true

        // The report directory is created even on failure so `collectLog` has somewhere to save
        // the log.
        Files.createDirectories(context.reportDirectory.toPath())
        log.addFailure("Configured example preflight failed:\n${validation.failureSummary()}")
        return false
    }

    private fun prepareRunDir(
        context: McpExecutionContext,
        requestedFilter: String?,
    ) {
        // The filter is written into the scratch config (`effectiveConfigFile`), not the persisted
        // one. A rejected edit throws before the report directory exists.
        if (requestedFilter != null) {
            applySutFilter(
                configFile = context.effectiveConfigFile,
                filter = requestedFilter,
            )
        }
        Files.createDirectories(context.reportDirectory.toPath())
    }

    private fun runCommand(
        context: McpExecutionContext,
        command: (File) -> Int,
        log: RunLog,
    ): CommandExecution {
        // Jansi's console wrapping is uninstalled before the capture and again in the inner
        // `finally`, so it is removed whether the command returns or throws.
        AnsiConsole.systemUninstall()
        val (exitCode, stdout, stderr) = captureStandardStreams {
            try {
                ConfigFilePathGuard.runWithConfigPath(context.effectiveConfigFile) {
                    command(context.effectiveConfigFile)
                }
            } finally {
                AnsiConsole.systemUninstall()
            }
        }
        // A nonzero exit is logged as a failure, but the run continues so reports can still be
        // read.
        if (exitCode != ExitCode.SUCCESS.code) {
            log.addFailure("Ralraro command exited with code $exitCode.")
        }
        return CommandExecution(
            exitCode = exitCode,
            log = McpTestRunLog(stdout, stderr),
        )
    }

    private fun recordReports(
        context: McpExecutionContext,
        state: RunState,
        log: RunLog,
    ) {
        val reportPath = context.reportDirectory.toPath()
        val testInventory = ReportCollector(
            mode = "test",
            reportDirPath = reportPath,
        ).buildSummary()
        val dependencyInventory = buildStubInventory(
            operation = state.request.operation,
            context = context,
            dependencies = state.specFiles,
        )
        // With a stub inventory, usability alone decides COMPLETE or INCOMPLETE. Without one, the
        // status chosen by `statusFor` is kept.
        val status = dependencyInventory?.let { inventory ->
            if (inventory.isUsable) ExecutionStatus.COMPLETE else ExecutionStatus.INCOMPLETE
        } ?: state.status
        // Every report diagnostic becomes a failure line, so any single one makes `verified`
        // false.
        log.addAllFailures(testInventory.diagnostics)
        dependencyInventory?.let { inventory -> log.addAllFailures(inventory.diagnostics) }
        state.setInspection(
            inspection = ReportInspection(
                testInventory = testInventory,
                dependencyInventory = dependencyInventory,
            ),
            status = status,
        )
    }

    /**
     * Without a context there is no report directory, and an empty `LogSaveResult` is returned. If
     * the command never ran, an empty `McpTestRunLog` is saved, so the failure lines are still
     * written. A save warning is added as a warning line.
     */
    private fun collectLog(
        state: RunState,
        log: RunLog,
    ): LogSaveResult =
        state.context?.reportDirectory?.let { reportDirectory ->
            (state.command?.log ?: McpTestRunLog()).save(reportDirectory, log.stderrLines).also { saved ->
                saved.warning?.let(log::addStdout)
            }
        } ?: LogSaveResult()

    private fun buildStubInventory(
        operation: String,
        context: McpExecutionContext,
        dependencies: List<String>,
    ): McpReportInventory? {
        // A stub inventory is built only for `run_test_suite` with at least one mocked spec;
        // otherwise the result is null.
        return if (operation != "run_test_suite" || dependencies.isEmpty()) {
            null
        } else {
            val inventory = ReportCollector(
                mode = "stub",
                reportDirPath = context.reportDirectory.toPath(),
            ).buildSummary()
            dependencies.dependencyFailures(
                inventory = inventory,
                baseDir = context.effectiveConfigFile.parentFile,
            )
        }
    }

    /**
     * Prefers values from the opened context and falls back to the request when setup failed
     * early. The config identity is hashed directly only when the path is a regular file.
     */
    private fun buildRunResult(
        state: RunState,
        log: RunLog,
        saved: LogSaveResult,
        finishedAt: Instant,
    ): TestRunResult {
        val request = state.request
        val context = state.context
        val configFile = context?.originalConfigFile ?: request.configFile
        val configIdentity = context?.configIdentity ?: configFile?.takeIf(File::isFile)?.let(ConfigFileIdentity::sha256)
        // An explicitly requested filter wins over the one already configured. Scope is "focused"
        // whenever either is present.
        val filter = request.requestedFilter ?: context?.configuredFilter
        return TestRunResult(
            operation = request.operation,
            runId = request.runId,
            configPath = configFile?.path ?: request.configPath,
            configIdentity = configIdentity,
            reportDirectory = context?.reportDirectory?.path,
            startedAt = request.startedAt,
            finishedAt = finishedAt,
            exitCode = state.resolvedExitCode,
            inventory = state.inspection?.testInventory,
            diagnostics = log.stderrLines,
            warnings = log.stdoutLines,
            logSummary = (state.command?.log ?: McpTestRunLog()).renderTruncated(log.stderrLines),
            logPath = saved.path,
            logTruncated = (state.command?.log ?: McpTestRunLog()).exceedsLimit(log.stderrLines),
            verified = isSuccessful(state, log),
            scope = if (filter == null) "unfiltered" else "focused",
            requestedFilter = request.requestedFilter,
            effectiveFilter = filter,
            executionError = state.cleanupNeeded,
            dependencyInventory = state.inspection?.dependencyInventory,
            dependencyUsageStatus = state.status.label,
        )
    }

    /**
     * All five conditions must hold. A missing test inventory makes both the `isUsable == true`
     * and `failedTests == 0` checks false, so a run without reports is never verified.
     */
    private fun isSuccessful(
        state: RunState,
        log: RunLog,
    ): Boolean =
        state.resolvedExitCode == ExitCode.SUCCESS.code &&
            state.inspection?.testInventory?.isUsable == true &&
            state.inspection?.testInventory?.failedTests == 0 &&
            state.status != ExecutionStatus.INCOMPLETE &&
            log.stderrLines.isEmpty()

    private fun checkConfigIdentity(
        context: McpExecutionContext,
        log: RunLog,
    ) {
        if (!ConfigFileIdentity.matches(context.originalConfigFile, context.configIdentity)) {
            log.addFailure("Persisted Ralraro config changed during MCP execution.")
        }
    }

    private fun closeScratchConfig(
        scratchConfig: ScratchConfigFile?,
        log: RunLog,
    ) {
        // A cleanup failure is recorded as a warning, not a failure, so it does not affect
        // `verified`.
        val cleanupFailure = runCatching {
            scratchConfig?.close()
        }.exceptionOrNull()
        cleanupFailure?.let { throwable ->
            log.addStdout("Could not remove temporary MCP config: ${throwable.message ?: throwable::class.simpleName}")
        }
    }

    private fun applySutFilter(
        configFile: File,
        filter: String,
    ) {
        // A non-null return from `setFilter` means applying the filter would alter other service
        // targets. The thrown exception is caught by `run` and recorded as a failure.
        RalraroConfigEditor(configFile)
            .setFilter(FilterTarget.SystemUnderTest, filter)
            ?.let { throw IllegalArgumentException(
                "Cannot apply SUT filter without changing other service targets: $it",
            ) }
    }

    /**
     * Collects the canonical spec path of every mock entry across all specification sources.
     * `distinct` collapses a spec listed by several sources to one dependency.
     */
    private fun loadSpecPaths(configFile: File): List<String> =
        ConfigFilePathGuard.runWithConfigPath(configFile) {
            loadRalraroConfigIfAvailableElseDefault(configFile.path)
                .specificationSources
                .flatMap { source -> source.mock }
                .map { entry -> entry.specFile.canonicalPath }
                .distinct()
        }

    private fun List<String>.dependencyFailures(
        inventory: McpReportInventory,
        baseDir: File,
    ): McpReportInventory {
        // Counts the artifacts that mention each dependency: zero yields a "missing" diagnostic,
        // exactly one is accepted, and two or more yield an "ambiguous" diagnostic. The new
        // diagnostics are appended to the inventory's existing ones through `copy`.
        val diagnostics = mapNotNull { dependency ->
            when (inventory.artifacts.count { artifact ->
                artifact.specifications.any { spec -> spec.matchesPath(dependency, baseDir) }
            }) {
                0 -> "Missing fresh stub usage report for configured dependency $dependency."
                1 -> null
                else -> "Ambiguous stub usage reports for configured dependency $dependency."
            }
        }
        return inventory.copy(diagnostics = inventory.diagnostics + diagnostics)
    }

    // Relative report paths are resolved against the config directory, the working directory and their ancestors.
    private fun String.matchesPath(
        dependency: String,
        baseDir: File,
    ): Boolean {
        // The receiver is the specification path as written in a report; `dependency` is already
        // canonical, so both sides are compared after canonicalization.
        val reportedPath = File(this)
        val configuredPath = File(dependency).canonicalFile
        return if (reportedPath.isAbsolute) {
            reportedPath.canonicalFile == configuredPath
        } else {
            // The ordered set drops duplicate roots. For example, with config dir /w/p/conf and
            // working dir /w/p, the roots are /w/p/conf, /w/p, /w and /. A reported "specs/a.yaml"
            // matches if any root/specs/a.yaml canonicalizes to the configured path.
            val candidateRoots = linkedSetOf<File>()
            candidateRoots.addAncestors(baseDir)
            candidateRoots.addAncestors(File(System.getProperty("user.dir")))
            candidateRoots.any { root -> File(root, this).canonicalFile == configuredPath }
        }
    }

    private fun Throwable.isFatal(): Boolean =
        this is VirtualMachineError || this is ThreadDeath || this is LinkageError

    /**
     * Adds `start` itself and then every parent up to the filesystem root.
     */
    private fun MutableSet<File>.addAncestors(start: File) {
        var current: File? = start.canonicalFile
        while (current != null) {
            add(current)
            current = current.parentFile
        }
    }

    /**
     * The label is what appears as `dependencyUsageStatus` in the result.
     */
    private enum class ExecutionStatus(val label: String) {
        NOT_APPLICABLE("not_applicable"),
        PENDING("pending"),
        INCOMPLETE("incomplete"),
        COMPLETE("complete"),
    }

    private data class RunRequest(
        val operation: String,
        val configPath: String,
        val configFile: File?,
        val requestedFilter: String?,
        val runId: String,
        val startedAt: Instant,
    )

    /**
     * Setters are private, so only the named methods change state, each called by `run` at its
     * step in the sequence.
     */
    private class RunState(
        val request: RunRequest,
    ) {
        var context: McpExecutionContext? = null
            private set
        var specFiles: List<String> = emptyList()
            private set
        var status: ExecutionStatus = ExecutionStatus.NOT_APPLICABLE
            private set
        var failureExitCode: Int? = null
            private set
        var command: CommandExecution? = null
            private set
        var inspection: ReportInspection? = null
            private set
        var cleanupNeeded: Boolean = false
            private set

        /**
         * The command's exit code takes precedence. `failureExitCode` is set only by `markFailed`
         * after a failed preflight.
         */
        val resolvedExitCode: Int?
            get() = command?.exitCode ?: failureExitCode

        fun setTarget(value: McpExecutionContext) {
            context = value
        }

        fun setSpecs(
            specs: List<String>,
            status: ExecutionStatus,
        ) {
            specFiles = specs
            this.status = status
        }

        fun markFailed() {
            failureExitCode = ExitCode.FAILURE.code
        }

        fun setCommand(value: CommandExecution) {
            command = value
        }

        fun setInspection(
            inspection: ReportInspection,
            status: ExecutionStatus,
        ) {
            this.inspection = inspection
            this.status = status
        }

        /**
         * Must run before anything else in the catch block reads it. It is true only when no exit
         * code was ever recorded.
         */
        fun updateCleanup() {
            cleanupNeeded = resolvedExitCode == null
        }
    }

    /**
     * The stderr list holds failures, which decide `verified` and are saved with the log. The
     * stdout list holds warnings. Both getters return copies, so callers receive a snapshot.
     */
    private class RunLog {
        private val stderrBuffer = mutableListOf<String>()
        private val stdoutBuffer = mutableListOf<String>()

        val stderrLines: List<String>
            get() = stderrBuffer.toList()

        val stdoutLines: List<String>
            get() = stdoutBuffer.toList()

        fun addFailure(value: String) {
            stderrBuffer += value
        }

        fun addAllFailures(values: List<String>) {
            stderrBuffer += values
        }

        fun addStdout(value: String) {
            stdoutBuffer += value
        }
    }

    private data class CommandExecution(
        val exitCode: Int,
        val log: McpTestRunLog,
    )

    private data class ReportInspection(
        val testInventory: McpReportInventory,
        val dependencyInventory: McpReportInventory?,
    )

    private companion object {
        const val TEST_SUITE_OPERATION = "run_test_suite"
    }
}
