/*
 * Process entry point that prepares the runtime, builds the picocli command tree, runs the parsed
 * command and exits the process with the code it returns.
 */
package io.ralraro.enterprise.exec

import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.SystemExit
import io.ralraro.core.utilities.UncaughtExceptionHandler
import io.ralraro.enterprise.exec.internal.CommandLineFactory
import io.ralraro.enterprise.executable.JULForwarder
import io.ralraro.enterprise.runtime.DeprecationWarning
import io.ralraro.license.core.Executor

class RalraroEnterprise {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            DeprecationWarning.setEnabled(false)
            // The lifecycle is initialized with the JAR executor and the raw arguments before any
            // other setup.
            RalraroLifecycle.initialize(Executor.JAR, args.toList())

            configureUsageWidth()
            installJulForwarding()
            // Exceptions that nothing catches, on any thread, go to the shared handler.
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler())

            val cmd = CommandLineFactory.createCommandLine()
            // Execution goes through the custom strategy set in CommandLineFactory rather than
            // picocli's default.
            val exitCode = cmd.execute(*args)
            SystemExit.exitWith(exitCode)
        }

        private fun configureUsageWidth() {
            // With "auto", picocli sizes usage text to the terminal width.
            System.setProperty("picocli.usage.width", "auto")
        }

        private fun installJulForwarding() = JULForwarder.forward()
    }
}
