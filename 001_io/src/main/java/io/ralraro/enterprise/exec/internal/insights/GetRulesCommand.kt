/*
 * A picocli subcommand that loads the linter config and writes a rule catalog file as HTML or
 * JSON. call merges its options with the parent command's values, resolves the config path, loads
 * a LintRunContext, reports that context's rules and then hands the context to writeReport.
 * writeReport chooses the format, creates the output directory under the context's base directory
 * and writes the file there. Status messages go to the command's error stream. Success returns 0,
 * and an IllegalArgumentException returns 2.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.internal.config.LintConfigLoader
import io.ralraro.linter.internal.gitconfig.ConfigLocator
import io.ralraro.linter.internal.run.ConfigOrigin
import io.ralraro.linter.internal.run.LintRunContext
import io.ralraro.linter.internal.f.catalog.RuleCatalog
import io.ralraro.linter.internal.licensing.reportLintRules
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "get-rules",
    mixinStandardHelpOptions = true,
    description = ["Print a catalog of available rules."],
)
class GetRulesCommand : Callable<Int> {
    @CommandLine.Spec
    lateinit var commandSpec: CommandLine.Model.CommandSpec

    @CommandLine.Option(names = ["--config"], description = ["Path to the linter config file to use."])
    var configPath: String? = null

    @CommandLine.Option(names = ["--config-repo-url"], description = ["Git URL of a central linter config repo."])
    var configRepoUrl: String? = null

    @CommandLine.Option(names = ["--profile"], description = ["Select the profile to use from the config file."])
    var profile: String? = null

    @CommandLine.Option(
        names = ["--format"],
        description = ["Output format for the rule catalog (html or json)."],
        defaultValue = "html",
    )
    var format: String = "html"

    @CommandLine.Option(names = ["--time"], description = ["Print how long generating the catalog took."])
    var showTiming: Boolean = false

    @CommandLine.ParentCommand
    lateinit var parent: LintCommand

    override fun call(): Int {
        return try {
            val startedNanos = System.nanoTime()
            val currentDirectory = Path.of("").toAbsolutePath()
            // This command's own option wins, and a null falls back to the parent's value. For
            // example, if only the parent set a config repo URL, that URL is used here.
            val aggregateConfigRepoUrl = configRepoUrl ?: parent.configRepoUrl
            val aggregateConfigPath = configPath ?: parent.configPath
            val resolvedConfigPath =
                ConfigLocator.resolveConfigPath(
                    directory = currentDirectory,
                    configPath = aggregateConfigPath,
                    repository = aggregateConfigRepoUrl,
                )
            val aggregateProfile = profile ?: parent.profile
            // The origin is CENTRAL_REPOSITORY whenever a repo URL came from either this command
            // or the parent, and LOCAL otherwise.
            val context =
                LintConfigLoader.loadConfigFromPath(
                    configFile = resolvedConfigPath,
                    profile = aggregateProfile,
                    baseDir = currentDirectory,
                    origin = if (aggregateConfigRepoUrl == null) ConfigOrigin.LOCAL else ConfigOrigin.CENTRAL_REPOSITORY,
                )
            reportLintRules(context.metadata)
            val reportPath = writeReport(context)
            commandSpec.commandLine().err.println("Generated rules catalog at $reportPath")
            // The measured time covers config resolution, loading and writing, starting from
            // startedNanos.
            if (showTiming) {
                val elapsed = DurationFormatter.toMillis(System.nanoTime() - startedNanos)
                commandSpec.commandLine().err.println("Generated rules catalog in ${DurationFormatter.formatDuration(elapsed)}")
            }
            0
        } catch (exception: IllegalArgumentException) {
            // A null exception message falls back to a generic text.
            commandSpec.commandLine().err.println(exception.message ?: "Invalid config.")
            2
        }
    }

    private fun writeReport(context: LintRunContext): Path {
        val commandParseResult = commandSpec.commandLine().parseResult
        // The field is used only when --format was given explicitly. It is lowercased with
        // Locale.ROOT, so "JSON" becomes "json".
        val format = if (commandParseResult.hasMatchedOption("--format")) format.lowercase(Locale.ROOT) else "html"
        // The output path is relative to the context's base directory, not the current directory,
        // and normalize collapses "." and ".." segments.
        val outputDirectory =
            context.baseDirectory
                .resolve("build/reports/ralraro/lint/openapi")
                .normalize()
        Files.createDirectories(outputDirectory)
        val reportPath = outputDirectory.resolve("rules-report.$format")
        // An unsupported format throws here, after the directory was created but before any file
        // is written.
        val content =
            when (format) {
                "html" -> RuleCatalog.toHtml(context)
                "json" -> RuleCatalog.toJson(context)
                else -> throw CommandLine.ParameterException(
                    commandSpec.commandLine(),
                    "get-rules supports only --format=html or --format=json",
                )
            }
        // Any existing report at the same path is overwritten.
        Files.writeString(reportPath, content)
        return reportPath
    }
}
