// Stand-in for the missing shared library: io.ralraro.core.utilities.exceptionCauseMessage,
// exitWithMessage (written from its callers).
package io.ralraro.core.utilities

import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import kotlin.system.exitProcess

/**
 * The message of [e] and of each of its causes, one per line; the class name where a message is
 * missing. A contract failure gives its full report (with the path where it failed).
 */
fun exceptionCauseMessage(e: Throwable): String {
    if (e is ContractException) return e.report()
    val messages = generateSequence(e) { it.cause.takeIf { cause -> cause !== it } }
        .take(20)
        .map { it.localizedMessage?.takeIf(String::isNotBlank) ?: it.javaClass.name }
        .toList()
    return messages.distinct().joinToString(System.lineSeparator())
}

/** Prints [message] and ends the process with exit code 1. */
fun exitWithMessage(message: String): Nothing {
    logger.log(message)
    exitProcess(1)
}
