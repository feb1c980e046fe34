/*
 * Bridges the Insights report options to both CLI execution and contract-test startup. The command
 * path wraps a TestCommand in picocli. The test path prepares reporting from the same options
 * before it hands out an async test runner.
 */
package io.ralraro.async.internal.cli

import io.ralraro.async.internal.report.ReportSupport
import io.ralraro.enterprise.runtime.ContractTestCommandSpec
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

/**
 * Runs the Insights report command and provides the async contract test runner.
 */
internal class InsightsReportRunner(
    private val options: InsightsReportOptionsWithConfig,
    val positional: Boolean = false,
) : CliCommandSource, ContractTestCommandSpec {
    /**
     * A new CommandLine is built on each call, so no parser state carries over between runs.
     */
    override fun createCommandLine(): CommandLine =
        CommandLine(TestCommand(options, positional))

    /**
     * Unknown arguments are tolerated instead of rejected, and picocli's integer result is mapped
     * to an ExitCode.
     */
    override fun runCommand(arguments: List<String>): ExitCode =
        createCommandLine()
            .setUnmatchedArgumentsAllowed(true)
            .execute(*arguments.toTypedArray())
            .let { ExitCode.fromCode(it) }

    override fun createTestRunner(): RalraroContractTestRunner {
        // Reporting setup must happen before the runner is returned.
        ReportSupport.prepare(options)
        return AsyncContractTestRunner()
    }
}
