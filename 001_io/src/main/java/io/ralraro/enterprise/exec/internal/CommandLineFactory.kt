/*
 * Builds the root picocli command line with its subcommands and an execution strategy that decides
 * what happens after parsing. executeParseResult walks the chain of parse results from the root to
 * the last matched subcommand, may print a version banner, then prints usage, hands off to the
 * live proxy command, or runs the last subcommand normally. Config validation runs wrap execution
 * with a temporary CONFIG_FILE_PATH system property.
 */
package io.ralraro.enterprise.exec.internal

import application.ConfigCommand
import io.ralraro.core.configFilePath
import picocli.CommandLine
import java.io.File

object CommandLineFactory {
    fun createCommandLine(): CommandLine {
        return CommandLine(RalraroCommand())
            .apply(SubcommandProvider::configure)
            .apply {
                // The strategy captures this CommandLine so output goes to the root command's
                // stream.
                setExecutionStrategy(CommandLine.IExecutionStrategy { parseResult ->
                    executeParseResult(this, parseResult)
                })
            }
    }

    // While a config validation runs, CONFIG_FILE_PATH points at the file being validated
    private fun runWithConfigPath(parseResult: CommandLine.ParseResult, deepest: CommandLine.ParseResult): Int {
        // Any command other than config validation runs unchanged.
        val configValidate = deepest.commandSpec().userObject() as? ConfigCommand.Validate
            ?: return CommandLine.RunLast().execute(parseResult)

        val previousPath = System.getProperty("CONFIG_FILE_PATH")
        // Without an input file the default config path is used; the canonical path turns a
        // relative path into an absolute one.
        val config = configValidate.inputFile ?: File(configFilePath)
        try {
            System.setProperty("CONFIG_FILE_PATH", config.canonicalPath)
            return CommandLine.RunLast().execute(parseResult)
        } finally {
            // The earlier value is restored, or the property cleared if it was unset, so the
            // override does not outlast this run.
            if (previousPath == null) {
                System.clearProperty("CONFIG_FILE_PATH")
            } else {
                System.setProperty("CONFIG_FILE_PATH", previousPath)
            }
        }
    }

    private fun shouldShowVersion(parseResults: List<CommandLine.ParseResult>): Boolean {
        // drop(1) removes the root, leaving only subcommand names; for example "config update"
        // gives ["config", "update"] and the banner is skipped.
        val executedSubcommands = parseResults.drop(1).map { it.commandSpec().name() }
        val isConfigReconfigure = executedSubcommands.take(2) in listOf(listOf("config", "generate"), listOf("config", "update"))
        val skipVersionBanner = "mcp" in executedSubcommands || "generate-completion" in executedSubcommands || isConfigReconfigure
        // No banner either when any level asked for --version, because that prints the version
        // itself.
        return !skipVersionBanner && parseResults.none { it.isVersionHelpRequested }
    }

    private fun deepestSubcommand(result: CommandLine.ParseResult): CommandLine.ParseResult? = result.subcommands().lastOrNull()

    private fun executeParseResult(line: CommandLine, result: CommandLine.ParseResult): Int {
        // generateSequence stops when lastOrNull returns null, so root → config → validate yields
        // three results.
        val parseResults = generateSequence(result, ::deepestSubcommand).toList()
        if (shouldShowVersion(parseResults)) {
            line.printVersionHelp(line.out)
            line.out.println()
        }

        val deepest = parseResults.last()
        val liveCommand = deepest.commandSpec().userObject() as? LiveProxyCommand
        val helpRequested = result.isUsageHelpRequested || result.isVersionHelpRequested

        return when {
            // With no arguments at all, root usage is printed and nothing runs.
            result.expandedArgs().isEmpty() -> {
                line.usage(line.out)
                0
            }
            // helpRequested looks only at the root result; the live proxy command handles help on
            // its own level.
            liveCommand != null && !helpRequested -> liveCommand.executeParsed(deepest)
            else -> runWithConfigPath(result, deepest)
        }
    }
}
