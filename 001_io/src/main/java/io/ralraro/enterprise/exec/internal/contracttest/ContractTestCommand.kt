/*
 * Runs contract tests by handing command-line arguments to a fixed list of protocol-specific
 * runners. In call, the config path is set, the options are validated and logging is configured.
 * Unmatched arguments are then split into contract paths and other arguments. selectRunners keeps
 * the runners that accept either the explicit paths or the contracts found in the config. Each
 * kept runner then runs in list order, and the exit codes are folded into one process code.
 */
package io.ralraro.enterprise.exec.internal.contracttest

import io.ralraro.async.internal.cli.InsightsReportRunner
import io.ralraro.arazzo.internal.provider.ArazzoContractTestProvider
import io.ralraro.core.Configuration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.Utilities
import io.ralraro.enterprise.exec.internal.RalraroCommand
import io.ralraro.enterprise.runtime.ContractPathSelector
import io.ralraro.enterprise.runtime.ContractTestCommandSpec
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.graphql.compat.command.ContractTestCommandRunner
import io.ralraro.grpc.backwardcompat.GrpcContractTestCommand
import io.ralraro.openapi.commands.ContractTestCommandProvider
import io.ralraro.reporter.commands.GitReportDefaultValueProvider
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig

import java.io.File
import java.util.concurrent.Callable

import picocli.CommandLine

@CommandLine.Command(
    name = "test", mixinStandardHelpOptions = true, description = ["Run contract tests"],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
class ContractTestCommand(
    @field:CommandLine.ArgGroup(heading = "%nInsights reporting options:%n", exclusive = false)
    val insightsOptions: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig(),
    runners: List<ContractTestCommandSpec>? = null,
) :
    Callable<Int> {
    // Built on first use: picocli puts a new insightsOptions (with the reporting options) after construction.
    private val runners by lazy { runners ?: createRunners(insightsOptions) }

    companion object factory {
        /**
         * The list order is the order in which call runs the runners. acceptAll reaches only the
         * first two runners.
         */
        fun createRunners(insightsOptions: InsightsReportOptionsWithConfig, acceptAll: Boolean = false): List<ContractTestCommandSpec> = listOf(
            ContractTestCommandProvider(insightsOptions, acceptAll),
            InsightsReportRunner(insightsOptions, acceptAll),
            ContractTestCommandRunner(insightsOptions),
            GrpcContractTestCommand(insightsOptions),
            ArazzoContractTestProvider(),
        )

        // An argument counts as a contract only if it is not an option, has a file extension and some runner accepts it
        fun String.isRunnableContract(runners: List<ContractPathSelector>): Boolean {
            // Arguments starting with "-" land in the other arguments and are passed on unchanged;
            // for example "--port" returns false here.
            if (this.startsWith("-")) return false
            val file = File(this)
            // Arguments without an extension, such as a directory name "specs", are never treated
            // as contracts.
            if (file.extension.isEmpty()) return false
            val contractPathData = ContractPathData(
                baseDir = ".",
                path = this
            )
            // The check uses baseDir "." and includeResolvedContracts = true, so it matches the
            // same way for every runner.
            return runners.any { it.matches(contractPathData, includeResolvedContracts = true) }.also { isRunnable ->
                if (!isRunnable) logger.debug("Skipping $this as it is not runnable")
            }
        }
    }

    @CommandLine.Option(names = ["--debug", "--verbose"], description = ["Enable debug logs"])
    var debugEnabled: Boolean? = null

    @CommandLine.Unmatched
    var extraArgs: MutableList<String> = mutableListOf()

    override fun call(): Int {
        // resolveContractPaths reads Configuration.configFilePath later, so it has to be set
        // before selectRunners runs.
        insightsOptions.configPath?.let { Configuration.configFilePath = it }
        insightsOptions.validate()
        RalraroCommand.configureLogging(debugEnabled)
        // partition keeps the argument order within both lists, and each runner receives both
        // lists through withDefaultArguments.
        val (contracts, others) = extraArgs.partition { it.isRunnableContract(runners) }
        return selectRunners(contracts).fold(ExitCode.SUCCESS) { exitCode, runner ->
            logger.boundary()
            logger.log("Running ${runner.commandName} contract tests")
            logger.boundary()
            // If a runner or its argument setup throws, the whole accumulated code becomes
            // FAILURE, yet the fold still goes on to the next runners.
            runCatching { exitCode.combine(runner.runCommand(runner.withDefaultArguments(contracts, others))) }
                .getOrElse {
                    logger.log(it, "Unexpected error while running ${runner.commandName} tests")
                    ExitCode.FAILURE
                }
        }.code
    }

    /**
     * The ContractException is thrown outside the per-runner runCatching, so it escapes call. An
     * empty path list means the contracts come from the config.
     */
    fun selectRunners(contractPaths: List<String> = emptyList()): List<ContractTestCommandSpec> {
        val (contractPathData, useProvidedContractPaths) = resolveContractPaths(loadRalraroConfigIfAvailableElseDefault(), contractPaths)
        return runners.filter { it.acceptsSpecifications(contractPathData, useProvidedContractPaths) }.takeIf { it.isNotEmpty() }
            ?: throw ContractException("Ralraro Config does not contain any runnable test configurations")
    }

    // Paths given on the command line take precedence; otherwise the test contracts come from the config.
    // The flag tells whether the paths were given explicitly.
    private fun resolveContractPaths(
        config: RalraroConfig,
        paths: List<String>,
    ): Pair<List<ContractPathData>, Boolean> {
        // A path whose canonicalPath throws is dropped silently. path holds the canonical form and
        // provides holds the path as typed.
        val contractPathData = paths.mapNotNull {
            runCatching {
                val contractFile = File(it)
                ContractPathData(
                    baseDir = ".",
                    path = contractFile.canonicalPath,
                    provides = contractFile.path
                )
            }.getOrNull()
        }
        // If every given path was dropped, the contracts fall back to the config and the flag
        // becomes false.
        if (contractPathData.isNotEmpty()) return contractPathData to true
        // Contracts come from the config file's test contracts, with ".ralraro" as the default
        // base directory. Branch filtering follows the config's match-branch setting.
        return Utilities.contractFilePathsFrom(
            configFile = Configuration.configFilePath,
            defaultContractBaseDirectory = ".ralraro",
            includeBranchFilters = config.getMatchBranchEnabled(),
            contractsOf = { it.testContracts }
        ) to false
    }
}
