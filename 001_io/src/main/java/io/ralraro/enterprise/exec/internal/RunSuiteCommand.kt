/*
 * Runs a full suite: it starts mocks one at a time, waits for each to report ready, then runs
 * contract tests and returns their exit code. `call()` validates insights options, sets up logging
 * and the config path, and may wrap the run in the agent console logger. Mock and test lists can
 * be injected through the constructor; otherwise they are built from the insights options. Every
 * mock goes to one shared executor, which is closed when the run ends.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.core.Configuration
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.log.logger
import io.ralraro.core.log.withAgentConsoleLogger
import io.ralraro.enterprise.exec.internal.contracttest.ContractTestCommand
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.exec.internal.mock.MockExecutor
import io.ralraro.enterprise.exec.internal.mock.MockRunnerGroup
import io.ralraro.enterprise.runtime.ContractTestCommandSpec
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.MockRunnerConfig
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import picocli.CommandLine

@CommandLine.Command(
    name = "run-suite",
    mixinStandardHelpOptions = true,
    description = ["Start ralraro mocks, and then run contract tests from ralraro config"],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
/**
 * Non-null `mocks` or `tests` skip discovery from config. The default executor is a fixed pool of
 * five threads.
 */
class RunSuiteCommand(
    @field:CommandLine.ArgGroup(exclusive = false, heading = "%nInsights reporting options:%n")
    val insightsOptions: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig(),
    private val mocks: List<MockRunnerConfig>? = null,
    private val tests: List<ContractTestCommandSpec>? = null,
    private val executor: MockExecutor = MockRunnerGroup(Executors.newFixedThreadPool(5))
) : Callable<Int> {
    @CommandLine.Option(names = ["--debug"], description = ["Run in debug mode"])
    var debug = false

    @CommandLine.Option(names = ["-c"], hidden = true)
    var configPath: String? = null

    @CommandLine.Option(names = ["--agent"], hidden = true, description = ["Suppress OpenAPI test HttpClient dumps and post-startup OpenAPI mock console traffic for agent-oriented runs"])
    var agent: Boolean = false

    override fun call(): Int {
        // This sits outside the try in `runSuite`, so anything it throws escapes `call()` instead
        // of turning into a FAILURE code.
        insightsOptions.validate()
        RalraroCommand.configureLogging(debug)
        (insightsOptions.configPath ?: configPath)?.let {
            Configuration.setConfigFilePath(it)
        }
        // `--agent` also changes discovery: tests are created with `acceptAll` and mocks with
        // `strict` set to true.
        return if (agent) withAgentConsoleLogger { runSuite() } else runSuite()
    }

    private fun runSuite(): Int {
        // Any Throwable from starting mocks or running tests is logged and mapped to the FAILURE
        // exit code. The finally block closes the executor on both paths, but only after
        // `runner.call()` returns.
        return try {
            val mocks = getMocks()
            // The mock list goes through MockCommand's `selectPlugins` before any mock is started.
            startMocks(MockCommand(insightsOptions = insightsOptions, plugins = mocks, executor = executor).selectPlugins())
            val runner = ContractTestCommand(insightsOptions, runners = getTests())
            // The finally block still runs after this return.
            return runner.call()
        } catch (t: Throwable) {
            logger.log(t, "Failed to run test suite")
            ExitCode.FAILURE.code
        } finally {
            executor.close()
        }
    }

    fun getTests(): List<ContractTestCommandSpec> = tests ?: ContractTestCommand.factory.createRunners(insightsOptions, acceptAll = agent)

    fun getMocks(): List<MockRunnerConfig> = mocks ?: MockCommand.createPlugins(insightsOptions, strict = agent)

    private fun startMocks(mocks: List<MockRunnerConfig>) {
        mocks.forEach {
            // Each mock runner is created with a null first argument and a no-op shutdown
            // registrar.
            val mock = it.createMockRunner(null, NoOpShutdownRegistrar)
            // The mock is run through its own picocli CommandLine on the executor and registered
            // under its command name.
            executor.submit(Callable { CommandLine(mock).execute() }, it.commandName, mock)

            logger.log("Waiting for ${it.commandName} to be ready...")
            // This blocks the thread until the readiness check completes, so mocks start strictly
            // one after another and tests begin only after the loop ends.
            runBlocking { mock.checkReadiness() }
        }
    }
}
