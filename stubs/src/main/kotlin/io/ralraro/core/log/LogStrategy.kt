// Stand-in for the missing shared library: io.ralraro.core.log.LogStrategy, Verbose, NonVerbose,
// AgentConsoleLogger (written from its callers).
package io.ralraro.core.log

interface LogStrategy {
    val printer: CompositePrinter
    val infoLoggingEnabled: Boolean

    fun enableInfoLogging()
    fun disableInfoLogging()

    fun log(msg: String)
    fun log(msg: LogMessage)
    fun log(e: Throwable, msg: String? = null)
    fun logError(e: Throwable)
    fun ofTheException(e: Throwable, msg: String? = null)

    fun debug(msg: String)
    fun debug(msg: LogMessage)
    fun debug(e: Throwable, msg: String? = null)

    fun boundary()
    fun newLine()

    fun <T> withIndentation(count: Int, block: () -> T): T
}

/**
 * Prints through [printer]. Info messages go out unless info logging is disabled; debug messages
 * only when [debugEnabled] (the verbose logger).
 */
abstract class PrintingLogStrategy(override val printer: CompositePrinter, private val debugEnabled: Boolean) : LogStrategy {
    @Volatile
    private var infoEnabled = true
    private val indentation = ThreadLocal.withInitial { "" }

    override val infoLoggingEnabled: Boolean get() = infoEnabled

    override fun enableInfoLogging() {
        infoEnabled = true
    }

    override fun disableInfoLogging() {
        infoEnabled = false
    }

    private fun print(msg: LogMessage) = printer.print(msg, indentation.get())

    override fun log(msg: String) = log(StringLog(msg))

    override fun log(msg: LogMessage) {
        if (infoEnabled) print(msg)
    }

    override fun log(e: Throwable, msg: String?) {
        if (infoEnabled) print(if (debugEnabled) VerboseExceptionLog(e, msg) else ExceptionLog(e, msg))
    }

    override fun logError(e: Throwable) {
        print(if (debugEnabled) VerboseExceptionLog(e) else ExceptionLog(e))
    }

    override fun ofTheException(e: Throwable, msg: String?) = log(e, msg)

    override fun debug(msg: String) = debug(StringLog(msg))

    override fun debug(msg: LogMessage) {
        if (debugEnabled) print(msg)
    }

    override fun debug(e: Throwable, msg: String?) {
        if (debugEnabled) print(VerboseExceptionLog(e, msg))
    }

    override fun boundary() {
        if (debugEnabled) print(StringLog("--------------------"))
    }

    override fun newLine() {
        if (infoEnabled) print(StringLog(""))
    }

    override fun <T> withIndentation(count: Int, block: () -> T): T {
        val previous = indentation.get()
        indentation.set(previous + " ".repeat(count))
        try {
            return block()
        } finally {
            indentation.set(previous)
        }
    }
}

/** Logs info and debug messages. */
class Verbose(printer: CompositePrinter = CompositePrinter()) : PrintingLogStrategy(printer, debugEnabled = true)

/** Logs info messages; debug messages are dropped. */
class NonVerbose(printer: CompositePrinter = CompositePrinter()) : PrintingLogStrategy(printer, debugEnabled = false)

/**
 * The logger used when the program runs for an agent: everything goes to [delegate], while
 * console messages whose policy says so are left out (see [consoleLog]).
 */
class AgentConsoleLogger(val delegate: LogStrategy) : LogStrategy by delegate
