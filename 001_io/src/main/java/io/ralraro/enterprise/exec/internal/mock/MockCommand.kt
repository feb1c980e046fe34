/*
 * Runs each mock plugin whose contract paths match on the shared executor and returns one combined
 * exit code. Picocli fills the options and the unmatched arguments. call then sets the config
 * path, validates the options and configures logging. runMocks splits the unmatched arguments into
 * runnable contracts and other arguments, picks the plugins that accept those contracts, and
 * submits one picocli execution per plugin. The executor is told to finish before any caught error
 * is rethrown and before its report is read; startStubs and close also go through that executor.
 */
package io.ralraro.enterprise.exec.internal.mock

import io.ralraro.arazzo.internal.provider.ArazzoMockProvider
import io.ralraro.async.internal.cli.InsightsReportCommand
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.Configuration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.enterprise.exec.internal.RalraroCommand
import io.ralraro.enterprise.exec.internal.contracttest.ContractTestCommand
import io.ralraro.enterprise.runtime.MockRunnerConfig
import io.ralraro.graphql.compat.command.InsightsReportRunner
import io.ralraro.grpc.backwardcompat.GrpcMockCommand
import io.ralraro.openapi.commands.StubRunnerProvider
import io.ralraro.redis.stub.RedisMockProvider
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import picocli.CommandLine
import picocli.CommandLine.ArgGroup
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Unmatched
import java.io.Closeable
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@Command(
    name = "mock",
    aliases = ["stub", "virtualize"],
    subcommands = [
        RedisMockCommand::class
    ],
    mixinStandardHelpOptions = true,
    description = ["Run ralraro mocks"],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
class MockCommand(
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    @field:ArgGroup(heading = "%nInsights reporting options:%n", exclusive = false)
    val insightsOptions: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig(),
    plugins: List<MockRunnerConfig>? = null,
    private val executor: MockExecutor = MockRunnerGroup(Executors.newFixedThreadPool(5), shutdownRegistrar),
    workingDirectory: String? = null
) : Closeable, Callable<Int> {
    // Built on first use: picocli puts a new insightsOptions (with --config and the reporting options) after construction.
    private val plugins by lazy { plugins ?: createPlugins(insightsOptions) }
    /**
     * The order of preference is the constructor value, then the --config path, then the global
     * Configuration path; being lazy, it sees the options picocli sets after construction.
     */
    private val workingDirectory by lazy { workingDirectory ?: insightsOptions.configPath ?: Configuration.configFilePath }

    @Option(names = ["--debug", "--verbose"], description = ["Enable debug logs"])
    var debug: Boolean? = null

    @Unmatched
    var unmatchedArgs: MutableList<String> = mutableListOf()

    companion object {
        // The list order is the order in which runMocks submits the plugins; strict reaches only
        // the first two providers.
        fun createPlugins(insightsOptions: InsightsReportOptionsWithConfig, strict: Boolean = false): List<MockRunnerConfig> = listOf(
            StubRunnerProvider(insightsOptions, strict),
            InsightsReportCommand(insightsOptions, strict),
            InsightsReportRunner(insightsOptions),
            GrpcMockCommand(insightsOptions),
            RedisMockProvider(),
            ArazzoMockProvider()
        )
    }

    override fun call(): Int {
        insightsOptions.configPath?.let { Configuration.configFilePath = it }
        insightsOptions.validate()
        RalraroCommand.configureLogging(debug)
        // Passing true lets the executor's report apply its exit-on-failure behaviour.
        return runMocks(true)
    }

    fun runMocks(exitOnFailure: Boolean): Int {
        // Held outside the try so that finish receives the failure and it can be rethrown once
        // finish has returned.
        var throwable: Throwable? = null
        try {
            val (pluginArgs, others) = parseArguments()
            val plugins = selectPlugins(pluginArgs)
            plugins.forEach {
                val arguments = it.mergeArguments(pluginArgs, others)
                val runner = it.createMockRunner(workingDirectory, NoOpShutdownRegistrar)
                // Each plugin runs through its own CommandLine, with unknown arguments allowed,
                // and the exit code from execute becomes the task's result.
                val task = Callable { CommandLine(runner).setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray()) }
                it.commandName.let { commandName ->
                    executor.submit(task, commandName, runner)
                }
            }
        } catch (e: Throwable) {
            throwable = e
        } finally {
            // Runs on success and on failure, so tasks already submitted are always handed to
            // finish.
            executor.finish(throwable)
        }

        // On an error this rethrows, and report is never reached.
        throwable?.let { throw it }
        return executor.report(exitOnFailure).code
    }

    fun selectPlugins(args: List<String> = emptyList()): List<MockRunnerConfig> {
        val ralraroConfig = loadRalraroConfigIfAvailableElseDefault(workingDirectory)
        // The flag is true only when the contract paths came from the arguments rather than from
        // the configuration.
        val (contractPaths, atleastOneContractFileSpecified) = resolveContractPaths(ralraroConfig, args)
        return plugins.filter { it.areValidContractPaths(contractPaths, atleastOneContractFileSpecified) }
    }

    // Paths given as arguments win; otherwise the stub contracts from the configuration are used.
    // The flag tells whether the paths came from the arguments.
    private fun resolveContractPaths(ralraroConfig: RalraroConfig, args: List<String>): Pair<List<ContractPathData>, Boolean> {
        // An argument whose canonical path cannot be resolved makes the File call throw;
        // runCatching turns that into null, so the argument is dropped.
        val contracts = args.mapNotNull {
            runCatching {
                val file = File(it)
                ContractPathData(".", file.canonicalPath, specificationPath = file.path)
            }.getOrNull()
        }

        // For example, with "a.yaml" among the arguments, only that contract is used and the
        // configuration's stub contracts are ignored.
        if(contracts.isNotEmpty()) return contracts to true

        val stubContractPaths = contractFilePathsFrom(workingDirectory, ".ralraro", ralraroConfig.matchBranchEnabled) { it.stubContracts }
        return stubContractPaths to false
    }

    private fun parseArguments(): MockArguments {
        val pluginArgs = mutableListOf<String>()
        val others = mutableListOf<String>()

        unmatchedArgs.forEach {
            // Arguments that the factory judges runnable against the plugins become contract
            // paths; anything else, such as flags, goes to the other list.
            when(with(ContractTestCommand.factory) { it.isRunnableContract(plugins) }) {
                true -> pluginArgs += it
                else -> others += it
            }
        }
        return MockArguments(pluginArgs, others)
    }

    /**
     * The configuration is loaded again here, so the timeout follows the current working
     * directory's settings.
     */
    fun startStubs() = executor.awaitStubStart(loadRalraroConfigIfAvailableElseDefault(workingDirectory).stubStartTimeoutInMilliseconds)

    override fun close() {
        executor.close()
    }

    private data class MockArguments(val positionalArguments: List<String>, val otherArguments: List<String>)
}
