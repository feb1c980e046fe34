// Stand-in for the missing shared library: io.ralraro.core.log.configureLogging, newLogger, LoggingConfigSource
// (written from its callers).
package io.ralraro.core.log

import io.ralraro.core.config.LoggingConfiguration

/** Where logging settings beyond the command-line options come from. */
sealed class LoggingConfigSource {
    /** Only the command-line options. */
    data object None : LoggingConfigSource()

    /** The logging section of the config file. */
    data class FromConfig(val configuration: LoggingConfiguration) : LoggingConfigSource()
}

/** A logger printing through [printers]; it logs debug messages when [configuration] asks for debug output. */
fun newLogger(printers: List<LogPrinter>, configuration: LoggingConfiguration): LogStrategy =
    loggerFor(printers, configuration.debug)

/**
 * Replaces the process-wide [logger]: verbose when the options (else the config) ask for it, printing
 * text to the console, or JSON lines when the options turn text console logging off.
 */
fun configureLogging(
    fromOpts: LoggingConfiguration.Companion.LoggingFromOpts,
    source: LoggingConfigSource = LoggingConfigSource.None,
) {
    val configuration = LoggingConfiguration.from(fromOpts)
    val debug = fromOpts.verbose ?: when (source) {
        is LoggingConfigSource.FromConfig -> source.configuration.debug
        LoggingConfigSource.None -> configuration.debug
    }
    val consolePrinter = if (fromOpts.textConsoleLog) ConsolePrinter else JSONConsolePrinter
    logger = loggerFor(listOf(consolePrinter), debug)
}
