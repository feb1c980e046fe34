/*
 * Implements the picocli `lint` command, which lints API description files and reports rule
 * violations. `call` drives the run in this order: it loads the lint configuration (from a local
 * file or a central config repo), expands the file arguments as globs, and lints every target in
 * parallel. It then writes one SARIF report per target plus combined HTML and SARIF reports, and
 * sends per-target SARIF schemas to the insights tracker. The command exits with 0 when no errors
 * are found, 1 when any target has errors, and 2 when no targets are given or an
 * `IllegalArgumentException` is raised.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.core.git.SystemGit
import io.ralraro.enterprise.executable.VersionInfo
import io.ralraro.linter.internal.config.LintConfigLoader
import io.ralraro.linter.internal.gitconfig.ConfigLocator
import io.ralraro.linter.internal.run.ConfigOrigin
import io.ralraro.linter.internal.run.LintRunContext
import io.ralraro.linter.internal.engine.SpecLinter
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.report.LintReportWriter
import io.ralraro.linter.internal.location.LintReportWriter as SarifConverter
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.ReportTracker
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import io.ralraro.reporter.commands.InsightsReportOptions
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Callable
import picocli.CommandLine

/**
 * Unset options get their defaults from `GitReportDefaultValueProvider`, and `get-rules` is
 * registered as a subcommand rather than treated as a file argument.
 */
@CommandLine.Command(
    name = "lint",
    subcommands = [GetRulesCommand::class],
    mixinStandardHelpOptions = true,
    description = [
        "Lint one or more API description files and report rules that are violated.",
        "Use 'get-rules' as the target to print a catalog of available rules instead of linting APIs."
    ],
    defaultValueProvider = GitReportDefaultValueProvider::class,
)
/**
 * The reporting options form a non-exclusive group, so they can be combined; when none are given,
 * a default `InsightsReportOptions` is used.
 */
class LintCommand(
    @CommandLine.ArgGroup(heading = "%nInsights reporting options:%n", exclusive = false)
    val reportOptions: InsightsReportOptions = InsightsReportOptions()
) : Callable<Int> {
    /**
     * Picocli injects this before `call`, which needs it for the `out` and `err` writers, so the
     * command must run through a `CommandLine` instance.
     */
    @CommandLine.Spec
    lateinit var commandSpec: CommandLine.Model.CommandSpec

    @CommandLine.Parameters(
        description = [
            "API description files to lint.",
            "Examples: openapi.yaml, specs/petstore.yaml",
        ],
        arity = "0..*",
    )
    /**
     * Raw arguments, which may be glob patterns; arity `0..*` allows none, and `call` then returns
     * 2.
     */
    var files: List<String> = emptyList()

    @CommandLine.Option(
        names = ["--config"],
        description = [
            "Path to the linter config file to use.",
            "If not provided, the command looks for ralraro-linter.yaml or ralraro-linter.yml in the current directory.",
            "When --config-repo-url is used and --config is omitted, the command looks for ralraro-linter.yaml at the root of the fetched config repo.",
        ],
    )
    var configPath: String? = null

    @CommandLine.Option(
        names = ["--config-repo-url"],
        description = [
            "Git URL of a central linter config repo.",
            "When this is provided, --config is interpreted as a path inside the fetched repo.",
            "If --config is omitted, the command looks for ralraro-linter.yaml at the root of the fetched repo.",
        ],
    )
    /**
     * Besides locating the config, this picks the origin passed to the loader: `null` gives LOCAL,
     * and any value gives CENTRAL_REPOSITORY.
     */
    var configRepoUrl: String? = null

    @CommandLine.Option(
        names = ["--profile"],
        description = [
            "Select the profile to use from the config file.",
            "If the config defines exactly one profile, that profile is selected automatically.",
        ],
    )
    var profile: String? = null

    @CommandLine.Option(
        names = ["--time"],
        description = [
            "Print how long linting took.",
            "This reports elapsed time per target and the total run time.",
        ],
    )
    /**
     * Timing lines go to stderr, so stdout carries only the per-target summaries.
     */
    var time: Boolean = false

    override fun call(): Int {
        val out = commandSpec.commandLine()
        return try {
            reportOptions.validate()
            val totalStartedAtNanos = System.nanoTime()
            // Resolving the empty path gives the process's current working directory.
            val currentDirectory = Path.of("").toAbsolutePath()
            // The git root is the base directory for SARIF paths, both in the report writer and in
            // `sendReports`.
            val gitRoot = findGitRoot(currentDirectory)
            val context = loadRunContext(currentDirectory)
            // Globs are expanded against the config context's working directory, not
            // `currentDirectory`.
            val targets = GlobPathExpander.expandGlobs(files, context.workingDirectory)
            // The command stops here before any linting or report writing.
            if (targets.isEmpty()) {
                out.err.println("No API description files were provided. Pass one or more spec file paths as command arguments.")
                return 2
            }

            val results = lintFiles(targets, context)
            val reportWriter = LintReportWriter(OutputFormat.sarif, VersionInfo.version, gitRoot)
            var errorCount = 0
            var warningCount = 0
            var ignoredCount = 0

            // Reports are written one by one after parallel linting; `results` keeps the order of
            // `targets`, so output follows the argument order.
            results.forEach { targetResult ->
                val outputFile = reportWriter.writeLintReport(targetResult.result, targetResult.target, context)
                out.err.println("Lint report for ${targetResult.target} generated at $outputFile")
                out.out.println(reportWriter.buildSummary(targetResult.target, targetResult.result))
                if (time) out.err.println("Linted ${targetResult.target} in ${DurationFormatter.formatDuration(targetResult.elapsedMillis)}")
                errorCount += targetResult.result.totals.errors
                warningCount += targetResult.result.totals.warnings
                ignoredCount += targetResult.result.totals.ignored
            }

            // The HTML and combined SARIF reports cover all targets in a single file each.
            val htmlReportFile = reportWriter.writeHtmlReports(results.map { it.target to it.result }, context)
            out.err.println("Lint HTML report generated at $htmlReportFile")
            val combinedReportFile = reportWriter.writeCombinedSarif(results.map { it.target to it.result }, context)
            out.err.println("Combined lint SARIF report generated at $combinedReportFile")

            // Sending runs before the final summary, and any exception other than
            // `IllegalArgumentException` propagates out of `call`.
            sendReports(results, currentDirectory, gitRoot, reportOptions)

            // With a single target, the summary printed in the loop already covers it, so the
            // aggregate is shown only for two or more targets.
            if (targets.size > 1) {
                out.err.println(reportWriter.validationSummary(errorCount, warningCount, ignoredCount))
            }
            if (time) out.err.println("Total lint time: ${DurationFormatter.formatDuration(DurationFormatter.toMillis(System.nanoTime() - totalStartedAtNanos))}")
            // Only errors fail the run: for example, 0 errors with 5 warnings returns 0.
            if (errorCount > 0) 1 else 0
        } catch (e: IllegalArgumentException) {
            out.err.println(e.message ?: "Invalid config.")
            2
        }
    }

    private fun loadRunContext(startDirectory: Path): LintRunContext {
        val configPath = ConfigLocator.resolveConfigPath(startDirectory, configPath, configRepoUrl)
        // `profile` may be `null`, which leaves profile selection to the loader.
        return LintConfigLoader.loadConfigFromPath(configPath, profile, startDirectory, if (configRepoUrl == null) ConfigOrigin.LOCAL else ConfigOrigin.CENTRAL_REPOSITORY)
    }

    /**
     * `Stream.toList` keeps encounter order, so results line up with `targets` even though linting
     * runs concurrently. The same context is shared by all worker threads.
     */
    private fun lintFiles(targets: List<String>, context: LintRunContext): List<TargetLintResult> =
        targets.parallelStream().map { target -> lintFile(context, target) }.toList()

    private fun sendReports(
        results: List<TargetLintResult>,
        currentDirectory: Path,
        gitRoot: Path,
        reportOptions: InsightsReportOptions
    ) {
        // One SARIF schema is built per target, with paths relative to the git root and the
        // referenced source texts embedded.
        val sarifSchemas = results.map { targetResult ->
            val options = SarifConverter.FormatOptions(
                cwd = gitRoot,
                sourceContents = collectReferencedFiles(targetResult, currentDirectory),
            )
            SarifConverter.toSarifSchema(targetResult.result, options)
        }.toTypedArray()
        ReportTracker.instance.send(sarifSchemas, RawReportType.LINTER, reportOptions, ReportConfig())
    }

    // Reads the contents of the target and of every file its problems point to, skipping unreadable ones.
    private fun collectReferencedFiles(targetResult: TargetLintResult, currentDirectory: Path): Map<String, String> {
        // A linked set drops duplicate paths while keeping the target first and then the problem
        // sources in the order they were found.
        val referencedFiles = linkedSetOf<String>()
        // The target is normalized against the current directory, so forms like `./a.yaml` and
        // `a.yaml` collapse to one entry.
        referencedFiles += currentDirectory.resolve(targetResult.target).normalize().toString()
        targetResult.result.problems.forEach { problem ->
            problem.location.forEach { location -> referencedFiles += location.source.absoluteRef }
            // `from` is optional; a problem without it adds only its location sources.
            problem.from?.source?.absoluteRef?.let { referencedFiles += it }
        }
        // Failures while reading (bad path or I/O error) are swallowed, and paths that are not
        // regular files are dropped. Keys are the absolute path strings.
        return referencedFiles.mapNotNull { absPath ->
            runCatching { Path.of(absPath).takeIf { Files.isRegularFile(it) }?.let { absPath to Files.readString(it) } }.getOrNull()
        }.toMap()
    }

    // Falls back to the start directory when it is not inside a git repository.
    private fun findGitRoot(startDirectory: Path): Path =
        runCatching {
            // If any git call throws, `runCatching` yields `null`, which leads to the fallback
            // below.
            val repository = SystemGit(startDirectory.toString()).takeIf { it.workingDirectoryIsGitRepo() }
            repository?.gitRoot()?.let(Path::of)
        }.getOrNull() ?: startDirectory.normalize()

    private fun lintFile(context: LintRunContext, target: String): TargetLintResult {
        // Elapsed time covers only the `SpecLinter` call for this target and is measured inside
        // the worker thread.
        val startedAtNanos = System.nanoTime()
        val result = SpecLinter.lintFile(target, context)
        return TargetLintResult(target, result, DurationFormatter.toMillis(System.nanoTime() - startedAtNanos))
    }

    /**
     * Carries a target's result together with its per-target elapsed time, for reporting and the
     * `--time` output.
     */
    private data class TargetLintResult(
        val target: String,
        val result: LintResult,
        val elapsedMillis: Long,
    )
}
