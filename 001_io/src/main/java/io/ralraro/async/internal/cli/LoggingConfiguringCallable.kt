/*
 * Applies logging setup from an optional verbose override, and provides a callable that returns
 * exit code 0.
 */
package io.ralraro.async.internal.cli

import io.ralraro.core.config.LoggingConfiguration
import java.util.concurrent.Callable

internal class LoggingConfiguringCallable : Callable<Int> {
    override fun call(): Int = 0

    companion object {
        /**
         * A null override is forwarded as is to the logging options.
         */
        fun configureLogging(verboseLoggingOverride: Boolean?) {
            io.ralraro.core.log.configureLogging(
                LoggingConfiguration.Companion.LoggingFromOpts(verboseLoggingOverride),
            )
        }
    }
}
