/*
 * Serves insights-report options through AsyncMockCommand, both as a picocli command line and as a
 * mock runner. Each method builds a new AsyncMockCommand with the report config, and verbose
 * selects the agent console logger.
 */
package io.ralraro.async.internal.cli

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.runtime.MockRunnerConfig
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class InsightsReportCommand(
    private val config: InsightsReportOptionsWithConfig,
    val verbose: Boolean = false
) : CliCommandSource, MockRunnerConfig {

    override fun createCommandLine(): CommandLine {
        return CommandLine(
            AsyncMockCommand(reportOptions = config, useAgentConsoleLogger = verbose)
        )
    }

    override fun toCallable(arguments: List<String>): Callable<Int> {
        return Callable { executeCommand(this, arguments) }
    }

    override fun createMockRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner {
        return AsyncMockCommand(reportOptions = config, shutdownRegistrar = shutdownRegistrar, useAgentConsoleLogger = verbose).apply {
            // Set after construction; a null path is passed through unchanged.
            this.configFilePath = configFilePath
        }
    }

    companion object {
        private fun executeCommand(commandSource: CliCommandSource, arguments: List<String>): Int {
            // Unmatched arguments are allowed so that extra arguments do not make picocli reject
            // the run. The return value is picocli's exit code.
            val runProtocolCommandLine = commandSource.createCommandLine().setUnmatchedArgumentsAllowed(true)
            return runProtocolCommandLine.execute(*arguments.toTypedArray())
        }
    }
}
