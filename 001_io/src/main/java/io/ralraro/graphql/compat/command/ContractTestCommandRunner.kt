/*
 * Adapts the GraphQL contract test command to ContractTestCommandSpec, sharing one set of insights
 * report options. It can build a picocli CommandLine around GraphQLContractTestCommand, run that
 * command line with raw arguments, or create a GraphQLContractTest runner after storing its
 * settings.
 */
package io.ralraro.graphql.compat.command

import io.ralraro.enterprise.runtime.ContractTestCommandSpec
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.graphql.report.GraphQLContractTestRunner
import io.ralraro.graphql.report.GraphQLTestSettings
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class ContractTestCommandRunner(
    private val options: InsightsReportOptionsWithConfig,
) : ContractTestCommandSpec, ExportReference {
    override fun commandLine(): CommandLine {
        return CommandLine(GraphQLContractTestCommand(reportOptions = options))
    }

    override fun execute(arguments: List<String>): ExitCode {
        // Allowing unmatched arguments means unknown arguments do not make picocli reject the run.
        val exitCode = this.commandLine()
            .setUnmatchedArgumentsAllowed(true)
            .execute(*arguments.toTypedArray())
        return ExitCode.LOOKUP.fromCode(exitCode)
    }

    override fun createContractTestRunner(): RalraroContractTestRunner {
        // The options reach the runner only through settingsHolder, not through its constructor,
        // so this set must precede creating it.
        GraphQLContractTestRunner.settingsHolder.set(
            GraphQLTestSettings(
                insightsReportOptions = options,
            )
        )
        return GraphQLContractTest()
    }
}
