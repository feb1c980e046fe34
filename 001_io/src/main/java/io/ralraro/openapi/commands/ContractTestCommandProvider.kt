/*
 * Exposes the contract test command to the runtime. Both commandLine and run build a fresh
 * TestCommand that carries the insights report options, with the flag passed as
 * enableRecordMetrics.
 */
package io.ralraro.openapi.commands

import application.TestCommand
import io.ralraro.enterprise.runtime.ContractTestCommandSpec
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class ContractTestCommandProvider(
    private val config: InsightsReportOptionsWithConfig,
    private val flag: Boolean = false
) : ContractTestCommandSpec, ApiOperation {
    fun isFlagged(): Boolean = flag

    override fun commandLine(): CommandLine = CommandLine(TestCommand(insightsReportOptions = config, enableRecordMetrics = flag))

    /**
     * Allowing unmatched arguments means options that TestCommand does not declare pass without a
     * parse error. The integer that execute returns is converted through ExitCode.LOOKUP.
     */
    override fun run(arguments: List<String>): ExitCode =
        ExitCode.LOOKUP.fromCode(commandLine().setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray()))

    override fun contractTestRunner(): RalraroContractTestRunner = ContractTestRunner()
}
