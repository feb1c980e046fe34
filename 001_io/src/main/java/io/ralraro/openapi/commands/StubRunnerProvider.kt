/*
 * Builds stub server commands for the runtime, either as picocli command lines or as
 * RalraroMockRunner instances. Each StubCommand gets the shared insights config, the flag as
 * enableRecordMetrics, and two request handlers that read that same command's CTRF test result
 * records. execute defers argument parsing until the returned Callable is invoked.
 */
package io.ralraro.openapi.commands

import application.StubCommand
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.enterprise.runtime.MockRunnerConfig
import io.ralraro.openapi.messages.handler.MessagesRetrieveHandler
import io.ralraro.openapi.messages.handler.VerifyUsedExamplesHandler
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.test.TestResultRecord
import java.util.concurrent.Callable
import picocli.CommandLine

class StubRunnerProvider(
    private val config: InsightsReportOptionsWithConfig,
    private val flag: Boolean = false
) : MockRunnerConfig, ApiOperation {
    fun isFlagged(): Boolean = flag

    override fun commandLine(): CommandLine = CommandLine(createStubCommand())

    /**
     * Nothing runs until call(). Each call builds a new command line, so repeated calls never
     * share a StubCommand.
     */
    override fun execute(arguments: List<String>): Callable<Int> = Callable { executeArguments(this, arguments) }

    override fun createRunner(
        configFilePath: String?,
        shutdownRegistrar: ShutdownRegistrar,
    ): RalraroMockRunner = createStubCommand(configFilePath, shutdownRegistrar)

    fun createStubCommand(
        configFilePath: String? = null,
        shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    ): StubCommand {
        val command = StubCommand(
            shutdownRegistrar = shutdownRegistrar,
            enableRecordMetrics = flag,
            insightsReportOptions = config,
        )
        // The path is also written into the shared config object, so it stays set for commands
        // built later from this provider. A null path leaves both the config and the command
        // untouched.
        configFilePath?.let(config::setConfigPath)
        configFilePath?.let(command::setRalraroConfigPath)
        // Handlers receive a function reference rather than a list, so they read the records as
        // they are at request time.
        command.requestHandlers = requestHandlers(command::ctrfTestResultRecords)
        return command
    }

    /**
     * Tolerates arguments the StubCommand does not declare and returns picocli's raw exit code.
     */
    private fun executeArguments(
        runner: StubRunnerProvider,
        arguments: List<String>,
    ): Int = runner.commandLine()
        .setUnmatchedArgumentsAllowed(true)
        .execute(*arguments.toTypedArray())

    companion object {

        // Both handlers share the same records supplier, listed with VerifyUsedExamplesHandler
        // first.
        fun requestHandlers(ctrfTestResultRecords: () -> List<TestResultRecord>): List<RequestHandler> = listOf(
            ctrfHandler(ctrfTestResultRecords),
            stubHandler(ctrfTestResultRecords)
        )

        fun ctrfHandler(ctrfTestResultRecords: () -> List<TestResultRecord>): RequestHandler =
            VerifyUsedExamplesHandler(ctrfTestResultRecords)

        fun stubHandler(ctrfTestResultRecords: () -> List<TestResultRecord>): RequestHandler =
            MessagesRetrieveHandler(ctrfTestResultRecords)
    }
}
