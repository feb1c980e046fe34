/*
 * Offers the GraphQL mock command through MockRunnerConfig in three forms. These are a picocli
 * CommandLine built with the report options, a Callable that runs that command line with given
 * arguments, and a mock runner built with a shutdown registrar and config path.
 */
package io.ralraro.graphql.compat.command

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.runtime.MockRunnerConfig
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class InsightsReportRunner(
    private val options: InsightsReportOptionsWithConfig
) : MockRunnerConfig, ExportReference {
    override fun commandLine(): CommandLine {
        return CommandLine(GraphQLMockCommand(reportOptions = options))
    }

    override fun asCallable(arguments: List<String>): Callable<Int> {
        // Each invocation builds a fresh CommandLine through commandLine(), and unmatched
        // arguments are allowed, so unknown arguments do not fail parsing.
        return Callable {
            executeArguments(this, arguments)
        }
    }

    override fun createMockRunner(
        configFilePath: String?,
        shutdownRegistrar: ShutdownRegistrar
    ): RalraroMockRunner {
        return GraphQLMockCommand(
            options,
            shutdownRegistrar
        ).also {
            // The config path is assigned after construction and may be null.
            it.configFilePath = configFilePath
        }
    }

    private fun executeArguments(callable: InsightsReportRunner, arguments: List<String>): Int {
        return callable.commandLine()
            .setUnmatchedArgumentsAllowed(true)
            .execute(*arguments.toTypedArray())
    }
}
