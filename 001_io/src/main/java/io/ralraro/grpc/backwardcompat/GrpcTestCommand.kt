/*
 * Runs gRPC contract tests as a picocli command: call() resolves settings, publishes them as
 * system properties and as a staged GrpcTestSettings, then drives the JUnit Platform launcher over
 * GrpcContractTestFactory. Settings from the Ralraro configuration for the first contract file win
 * over command-line options, which are used when those settings are absent or cannot be parsed.
 * The exit code comes from GrpcTestExecutionListener after execution, and any throwable becomes 1.
 */
package io.ralraro.grpc.backwardcompat

import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.grpc.application.GrpcTemplateCommand
import io.ralraro.grpc.command.config.GrpcTestConfig
import io.ralraro.grpc.support.ConfigHelper
import io.ralraro.grpc.support.GrpcUtils
import io.ralraro.grpc.junit.GrpcTestSettings
import io.ralraro.grpc.junit.RalraroGrpcContractTestInternal
import io.ralraro.reporter.commands.InsightsReportOptions
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Run contract test against a grpc server"],
)
class GrpcTestCommand(
    val reportOptions: InsightsReportOptions
) : GrpcTemplateCommand, Callable<Int> {
    @CommandLine.Parameters(description = ["Contract file paths"], arity = "0..*")
    var contractPaths: List<String> = ArrayList()

    @CommandLine.Option(
        names = ["--host"],
        required = false,
        description = ["The host to bind to, e.g. localhost or some locally bound IP"],
        defaultValue = "localhost",
    )
    var host: String = "localhost"

    /**
     * Zero unless --port is given, since no picocli default is declared and the Kotlin initializer
     * stands.
     */
    @CommandLine.Option(names = ["--port"], required = false, description = ["The port to bind to"])
    var port: Int = 0

    @CommandLine.Option(
        names = ["--examples-dir", "--examples"],
        required = false,
        description = ["Directory in which examples may be found"],
    )
    var examplesDirs: List<String> = ArrayList()

    @CommandLine.Option(
        names = ["--import-path"],
        required = false,
        description = ["Directory from which proto files are imported into the current file"],
    )
    var importPaths: List<String> = ArrayList()

    @CommandLine.Option(
        names = ["--protoc-version"],
        required = false,
        description = ["protoc version under use"],
    )
    var protocVersion: String? = null

    private val tempFiles: List<File> = ArrayList()
    /**
     * Kept for the life of this instance; it is registered with the launcher in runContractTests
     * and read for the exit code.
     */
    private val resultListener = GrpcTestExecutionListener()

    init {
        setup()
    }

    override fun call(): Int {
        return runContractTests()
    }

    fun runContractTests(): Int {
        return try {
            applyRalraroConfig()
            // Staged before discovery and execution so the settings are already set when the
            // selected test class runs.
            RalraroGrpcContractTestInternal.settingsStaging.set(
                GrpcTestSettings(
                    port = port,
                    host = host,
                    protocVersion = protocVersion,
                    importPaths = importPaths,
                    examplesDirs = examplesDirs,
                    contractPaths = contractPaths,
                    insightsReportOptions = reportOptions
                )
            )

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(GrpcContractTestFactory::class.java))
                .build()

            launcher.discover(request)
            // Registered before execute so it observes this run's results, which exitCode() turns
            // into the return value.
            launcher.registerTestExecutionListeners(resultListener)
            launcher.execute(request)

            resultListener.exitCode()
        } catch (throwable: Throwable) {
            logger.log(throwable, "Error during test execution")
            1
        } finally {
            // Kotlin discards the finally block's value, so the result remains the value of the
            // try or catch branch.
            resultListener.exitCode()
        }
    }

    private fun applyRalraroConfig() {
        val config = ConfigHelper.loadConfig()
        // Only the first contract file (from the command line, else from the config) is used to
        // look up per-spec settings.
        val contractFile = contractPaths.map { ContractPathData("", it) }.ifEmpty { GrpcUtils.findContractFiles() }.firstOrNull()
        // With no contract from the arguments or the config, the JVM exits with status 1 instead
        // of returning to the caller.
        if(contractFile == null) {
            GrpcUtils.logWarning("No 'test'/'provides' key found in the ralraro configuration file. Please provide one.")
            exitProcess(1)
        }
        // Values from the Ralraro configuration take precedence over the command-line options
        val grpcTestConfig = contractFile?.let { runCatching { GrpcTestConfig.fromRalraroConfig(config, it.path) }.getOrNull() }
        // runCatching turns a parse failure into null, so each property below falls back to the
        // matching option; for example, a config port of null with --port 9000 gives PORT=9000.
        System.setProperty("HOST", grpcTestConfig?.host ?: host)
        System.setProperty("PORT", (grpcTestConfig?.port ?: port).toString())
        System.setProperty("PROTOC_VERSION", grpcTestConfig?.protocVersion ?: protocVersion ?: "3.11.4")
        (grpcTestConfig?.importPaths ?: importPaths).forEach(GrpcUtils::appendImportPath)
        // A non-null import path list from the config replaces the --import-path values rather
        // than merging with them; likewise, non-empty config examples replace --examples-dir
        // entirely and are joined with commas.
        val effectiveExamplesDirs = config.examples.ifEmpty { examplesDirs }
        System.setProperty("EXAMPLES_DIR", effectiveExamplesDirs.joinToString(","))
    }

    override fun onShutdown() {
        // Deletes each file in tempFiles; the Boolean result of delete is dropped, so failures go
        // unnoticed.
        tempFiles.forEach { it.delete() }
    }
}
