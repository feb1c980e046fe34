/*
 * Runs the studio command: picocli fills the options, call configures logging and settings, checks
 * the spec directory, then preloads contracts and starts the server through a BootStudio. The
 * no-argument constructor supplies the real behaviour, and another BootStudio can be passed in
 * instead. A preload failure is returned as a Result rather than thrown, so it reaches startStudio
 * as an error message and startup continues.
 */
package io.ralraro.studio.application

import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFilePath
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.config.LoggingConfiguration
import io.ralraro.core.log.LoggingConfigSource
import io.ralraro.core.log.configureLogging
import io.ralraro.core.log.logger
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.enterprise.runtime.registerCloseable
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.StudioServer
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.util.loadConfigOrDefault

import java.io.File
import java.util.concurrent.Callable

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.ScopeType

@Command(name = "studio", mixinStandardHelpOptions = true, scope = ScopeType.INHERIT)
class RalraroStudioCommand(
    private val bootStudio: BootStudio
) : Callable<Int> {
    @Option(names = ["--debug"], description = ["Run in debug mode"])
    var debug: Boolean = false

    @Option(names = ["--host"], description = ["Host interface to bind Ralraro Studio to"])
    var host: String = StudioServer.DEFAULT_HOST

    @Option(names = ["--port"], description = ["Port to run Ralraro Studio on"])
    var port: Int = StudioServer.DEFAULT_PORT

    @Option(names = ["--specs-dir"], description = ["Directory containing the specifications"])
    var specDir: String = "."

    companion object {
        /**
         * Merges the logging section of the config at configFilePath, or defaults, with the
         * verbose flag; call runs it first so its later logging uses this setup.
         */
        fun configureLogger(verbose: Boolean?) {
            val config =
                loadConfigOrDefault(configFilePath).let {
                    LoggingConfigSource.FromConfig(it.logConfigurationOrDefault)
                }

            configureLogging(LoggingConfiguration.Companion.LoggingFromOpts(verbose), config)
        }
    }

    constructor() : this(
        bootStudio = object : BootStudio {
            override fun preloadContracts(specDir: File): Result<Unit> {
                return preloadContractsForStudio(specDir)
            }

            override fun startStudio(
                specDir: File,
                host: String,
                port: Int,
                preloadResult: Result<Unit>
            ) {
                // On failure, the same text that is logged is handed to StudioServer; a successful
                // preload leaves preloadError null.
                val preloadError =
                    preloadResult.exceptionOrNull()?.let { throwable ->
                        val message =
                            """
                            |Studio was unable to preload the initial contracts from Ralraro configuration.
                            |
                            |${exceptionCauseMessage(throwable)}
                            |
                            |Please fix the Ralraro configuration and restart Studio.
                            """.trimMargin()
                        logger.log(throwable, message)
                        message
                    }

                val server = StudioServer(specDir, StudioSettings, host, port, preloadError)
                // The join below blocks this thread indefinitely, so closing the server depends on
                // this shutdown registration.
                RalraroLifecycle.shutdownRegistrar.registerCloseable(
                    "enterprise.studio.server",
                    CoreShutdownIntent.PREPARE_DATA,
                    server
                )

                // Keep the process alive while the server runs
                Thread.currentThread().join()
            }
        }
    )

    /**
     * Returns the exit code: 1 for a missing or non-directory spec path or any throwable, 0 once
     * startStudio returns.
     */
    override fun call(): Int {
        configureLogger(debug)
        // Must run before cacheLocation and maxTestCount are read below.
        StudioSettings.initialize()

        try {
            val specDirFile = File(specDir)
            // With --specs-dir ./missing, a FATAL line is printed and 1 is returned before any
            // preload.
            if (!specDirFile.exists()) {
                println("FATAL: The specified specification directory does not exist: $specDir")
                return 1
            }

            if (!specDirFile.isDirectory) {
                println("FATAL: The specified spec directory is not a directory: $specDir")
                return 1
            }

            val preloadResult = bootStudio.preloadContracts(specDirFile)

            // MAX_TEST_COUNT is set only for the hosted cache location.
            if (StudioSettings.cacheLocation() == CacheLocation.hosted) {
                System.setProperty("MAX_TEST_COUNT", StudioSettings.maxTestCount().toString())
            }

            bootStudio.startStudio(specDirFile, host, port, preloadResult)

            return 0
        } catch (throwable: Throwable) {
            logger.log(throwable)
            return 1
        }
    }
}

/**
 * Turns any throwable from loadContracts, including an unloadable config, into Result.failure; the
 * loaders default to the real ones and can be replaced.
 */
internal fun preloadContractsForStudio(
    specDir: File,
    configLoader: (String) -> RalraroConfig? = ::loadConfig,
    sourceLoader: (RalraroConfig) -> List<ContractSource> = ::loadConfigSources,
): Result<Unit> {
    return try {
        loadContracts(specDir, configLoader, sourceLoader)
        Result.success(Unit)
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
}

private fun loadContracts(
    specDir: File,
    configLoader: (String) -> RalraroConfig?,
    sourceLoader: (RalraroConfig) -> List<ContractSource>,
) {
    // canonicalFile makes a relative spec directory such as the default "." absolute before the
    // check.
    val configFile = specDir.resolve("ralraro.yaml").canonicalFile
    // Without a ralraro.yaml in specDir there is nothing to preload, and the result is success.
    if (!configFile.exists()) return

    // A null from the loader is a failure, unlike a missing file.
    val config = configLoader(configFile.canonicalPath) ?: throw IllegalArgumentException("Ralraro configuration could not be loaded")
    // Contracts from each source are loaded under the .ralraro directory inside specDir.
    val specsDir = specDir.resolve(".ralraro").canonicalFile

    // Sources run in the order returned; the first that throws ends the loop and its failure
    // reaches preloadContractsForStudio.
    for (source in sourceLoader(config)) {
        source.loadContracts(::combineContracts, specsDir.canonicalPath, configFile.canonicalPath)
    }
}

private fun loadConfig(configPath: String): RalraroConfig {
    return loadRalraroConfig(configPath)
}

private fun loadConfigSources(config: RalraroConfig): List<ContractSource> {
    return config.loadSources(config.matchBranchEnabled)
}

private fun combineContracts(contractSource: ContractSource): List<ContractSourceEntry> {
    // Test contracts come first, then stub contracts; duplicates are kept.
    return contractSource.testContracts + contractSource.stubContracts
}
