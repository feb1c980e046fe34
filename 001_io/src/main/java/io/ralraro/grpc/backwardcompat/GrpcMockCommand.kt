/*
 * Adapts the gRPC mock server to the enterprise runtime, either as a picocli command run with raw
 * arguments or as a runner built with a shutdown registrar and an optional config path. The report
 * options must also be InsightsReportOptions, or the casts throw.
 */
package io.ralraro.grpc.backwardcompat

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.enterprise.runtime.MockRunnerConfig
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RalraroMockRunner
import picocli.CommandLine
import java.util.concurrent.Callable

class GrpcMockCommand(private val reportOptions: InsightsReportOptionsWithConfig) : MockRunnerConfig, GrpcCommandSupport {
    override val commandLine: CommandLine
        get() = CommandLine(GrpcMockServerCommand(reportOptions as InsightsReportOptions))

    override fun createCallable(arguments: List<String>): Callable<Int> {
        // Nothing is parsed until the Callable is called. Each call builds a new command line that
        // allows unknown arguments and returns its exit code.
        return Callable {
            runArguments(this, arguments)
        }
    }

    override fun createRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner {
        return GrpcMockServerCommand(reportOptions as InsightsReportOptions, shutdownRegistrar).also {
            it.configFilePath = configFilePath
        }
    }

    private fun runArguments(mock: GrpcMockCommand, arguments: List<String>): Int {
        return mock.commandLine.setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray())
    }
}
