/*
 * Declares the picocli root command named ralraro-openapi, with standard help and version options
 * inherited by subcommands through INHERIT scope, plus a shared helper that sets logging from a
 * verbose flag.
 */
package io.ralraro.openapi.application

import io.ralraro.core.config.LoggingConfiguration
import io.ralraro.core.log.configureLogging
import io.ralraro.openapi.commands.VersionProvider
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "ralraro-openapi",
    versionProvider = VersionProvider::class,
    mixinStandardHelpOptions = true,
    scope = CommandLine.ScopeType.INHERIT
)
class RalraroOpenAPICommand : Callable<Int> {
    /**
     * Does no work and returns exit code 0, so running the root command on its own ends
     * successfully.
     */
    override fun call(): Int {
        return 0
    }

    companion object {
        fun configureLogger(verbose: Boolean) {
            configureLogging(LoggingConfiguration.Companion.LoggingFromOpts(verbose))
        }
    }
}
