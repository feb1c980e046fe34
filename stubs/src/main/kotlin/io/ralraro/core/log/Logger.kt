// Stand-in for the missing shared library: io.ralraro.core.log top-level logger and console functions
// (logger, getLogger, newLogger, withLogger, withAgentConsoleLogger, consoleLog, consoleDebug, httpDumpLog,
// ConsoleLogEmissionPolicy, ConsoleLogKind) (written from its callers).
package io.ralraro.core.log

/** Decides whether a console message is left out while the agent logger is in use. */
interface ConsoleLogEmissionPolicy {
    val suppressUnderAgent: Boolean
}

sealed class ConsoleLogKind(override val suppressUnderAgent: Boolean) : ConsoleLogEmissionPolicy {
    data object Default : ConsoleLogKind(false)
}

/** The process-wide logger; [configureLogging] replaces it. */
@Volatile
var logger: LogStrategy = NonVerbose(CompositePrinter())

@JvmName("currentLogger")
fun getLogger(): LogStrategy = logger

internal fun loggerFor(printers: List<LogPrinter>, verbose: Boolean): LogStrategy {
    val printer = CompositePrinter(printers)
    return if (verbose) Verbose(printer) else NonVerbose(printer)
}

/** Runs [block] with [strategy] as the logger, then puts the previous logger back. */
fun <T> withLogger(strategy: LogStrategy, block: () -> T): T {
    val previous = logger
    logger = strategy
    try {
        return block()
    } finally {
        logger = previous
    }
}

fun <T> withAgentConsoleLogger(block: () -> T): T {
    val current = logger
    return if (current is AgentConsoleLogger) block() else withLogger(AgentConsoleLogger(current), block)
}

fun consoleLog(msg: String, kind: ConsoleLogEmissionPolicy = ConsoleLogKind.Default) {
    if (kind.suppressUnderAgent && logger is AgentConsoleLogger) return
    logger.log(msg)
}

fun consoleLog(msg: LogMessage) = logger.log(msg)

fun consoleLog(e: Throwable) = logger.log(e)

fun consoleLog(e: Throwable, msg: String) = logger.log(e, msg)

fun consoleDebug(msg: String) = logger.debug(msg)

fun consoleDebug(msg: LogMessage) = logger.debug(msg)

fun consoleDebug(e: Throwable) = logger.debug(e)

/** Where an HTTP client writes its request/response dump: the debug log. */
val httpDumpLog: (String) -> Unit = { logger.debug(it) }
