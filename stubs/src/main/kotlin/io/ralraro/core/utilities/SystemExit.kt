// Stand-in for the missing shared library: io.ralraro.core.utilities.SystemExit, UncaughtExceptionHandler
// (written from its callers).
package io.ralraro.core.utilities

import io.ralraro.core.log.logger
import kotlin.system.exitProcess

object SystemExit {
    /** Ends the process with [exitCode]; the JVM runs the registered shutdown tasks on the way out. */
    fun exitWith(exitCode: Int): Nothing = exitProcess(exitCode)
}

/** Reports a failure no one caught (the stack trace too in debug mode). */
class UncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        logger.log(e, "Unexpected error in thread ${t.name}")
    }
}
