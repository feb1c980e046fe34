/*
 * Supplies the CLI with its full list of top-level subcommands. The contract-test and mock
 * commands are wrapped in CommandLine objects with added help sections, built from runner lists
 * created from default insights options. Other commands are given as instances, and the reporter
 * subcommands are spread in at the end.
 */
package io.ralraro.enterprise.exec.internal

import application.ConfigCommand
import io.ralraro.enterprise.exec.internal.contracttest.ContractTestCommand
import io.ralraro.enterprise.exec.internal.insights.InsightsCommand
import io.ralraro.enterprise.exec.internal.insights.LintCommand
import io.ralraro.enterprise.exec.internal.mcp.McpCommand
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.reporter.commands.ReporterSubcommands
import io.ralraro.studio.application.RalraroStudioCommand
import picocli.CommandLine

object SubcommandProvider : CliConfigurer {
    /**
     * Each call builds fresh command instances and runs runner and plugin discovery again for the
     * two help sections.
     */
    override fun subcommands(): Array<Any> {
        return arrayOf(
            CommandLine(ContractTestCommand()).addHelpSection(ContractTestCommand.factory.createRunners(InsightsReportOptionsWithConfig())),
            CommandLine(MockCommand()).addHelpSection(MockCommand.createPlugins(InsightsReportOptionsWithConfig())),
            RunSuiteCommand(),
            LiveProxyCommand(),
            RalraroStudioCommand(),
            BackwardCompatibilityCommand(),
            ValidateCommand2(),
            ExamplesCommand2(),
            ConfigCommand.commandLine(),
            LintCommand(),
            InsightsCommand(),
            McpCommand(),
            *ReporterSubcommands.subcommands()
        )
    }

    /**
     * This only delegates to the CliConfigurer default and adds no setup of its own.
     */
    override fun configure(cmdLine: CommandLine) {
        super.configure(cmdLine)
    }
}
