// Stand-in for the missing shared library: io.ralraro.core.config.LoggingConfiguration (written from its callers).
package io.ralraro.core.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** The logging section of the config file; options given on the command line take precedence. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LoggingConfiguration(
    val level: String? = null,
    val textConsoleLog: Boolean = true
) {
    val debug: Boolean
        get() = level.equals("DEBUG", ignoreCase = true)

    companion object {
        /** Logging settings taken from command-line options; null [verbose] means "not given". */
        data class LoggingFromOpts(
            val verbose: Boolean? = null,
            val textConsoleLog: Boolean = true
        )

        fun from(opts: LoggingFromOpts): LoggingConfiguration =
            LoggingConfiguration(level = if (opts.verbose == true) "DEBUG" else "INFO", textConsoleLog = opts.textConsoleLog)
    }
}
