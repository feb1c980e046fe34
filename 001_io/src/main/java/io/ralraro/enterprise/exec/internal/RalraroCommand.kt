/*
 * Defines the root `ralraro` command: it has a version provider and standard help options, and
 * INHERIT scope passes its attributes down to subcommands. Its companion holds the logging setup
 * that other commands call first.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.core.config.LoggingConfiguration.Companion.LoggingFromOpts
import io.ralraro.core.log.configureLogging
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "ralraro",
    versionProvider = EnterpriseVersionProvider::class,
    mixinStandardHelpOptions = true,
    scope = CommandLine.ScopeType.INHERIT
)
class RalraroCommand : Callable<Int> {
    companion object {
        /**
         * Called at the start of `call()` in RunSuiteCommand and ValidateCommand2, before any
         * output, so debug mode applies to everything they log.
         */
        fun configureLogging(debug: Boolean?) {
            // This resolves to the imported top-level `configureLogging`, which takes a
            // LoggingFromOpts, so the call does not recurse into this method.
            configureLogging(LoggingFromOpts(debug))
        }
    }

    override fun call() = 0
}
