// Stand-in for the missing shared library: io.ralraro.core.log printers (CompositePrinter, ConsolePrinter,
// JSONConsolePrinter, TextFilePrinter, LogDirectory, LogTail) (written from its callers).
package io.ralraro.core.log

import java.io.File
import java.util.ArrayDeque

interface LogPrinter {
    fun print(msg: LogMessage, indentation: String)
}

/** Prints each message through all of its printers. */
open class CompositePrinter(private val printers: List<LogPrinter> = listOf(ConsolePrinter)) : LogPrinter {
    override fun print(msg: LogMessage, indentation: String) {
        printers.forEach { it.print(msg, indentation) }
    }
}

private fun indented(text: String, indentation: String): String =
    if (indentation.isEmpty()) text else text.lines().joinToString(System.lineSeparator()) { indentation + it }

object ConsolePrinter : LogPrinter {
    override fun print(msg: LogMessage, indentation: String) {
        val text = indented(msg.toLogString(), indentation)
        LogTail.append(text)
        println(text)
    }
}

object JSONConsolePrinter : LogPrinter {
    override fun print(msg: LogMessage, indentation: String) {
        val text = msg.toJSONObject().toStringLiteral().lines().joinToString("") { it.trim() }
        LogTail.append(text)
        println(text)
    }
}

/** A log file: [fileName] inside [directory]; the directory is made on first write. */
class LogDirectory(val directory: File, val fileName: String) {
    val file: File get() = File(directory, fileName)

    fun appendText(text: String) {
        directory.mkdirs()
        file.appendText(text)
    }
}

class TextFilePrinter(private val logDirectory: LogDirectory) : LogPrinter {
    override fun print(msg: LogMessage, indentation: String) {
        synchronized(this) {
            logDirectory.appendText(indented(msg.toLogString(), indentation) + System.lineSeparator())
        }
    }
}

/** The last lines printed to the console, and a snapshot of them kept on request (e.g. when a server stops). */
object LogTail {
    private const val MAX_LINES = 1000
    private val lines = ArrayDeque<String>()

    @Volatile
    var snapshot: List<String> = emptyList()
        private set

    @Synchronized
    fun append(text: String) {
        lines.addLast(text)
        while (lines.size > MAX_LINES) lines.removeFirst()
    }

    @Synchronized
    fun getString(): String = lines.joinToString(System.lineSeparator())

    @Synchronized
    fun storeSnapshot() {
        snapshot = lines.toList()
    }

    fun getSnapshot(): String = snapshot.joinToString(System.lineSeparator())

    @Synchronized
    fun clear() {
        lines.clear()
        snapshot = emptyList()
    }
}
