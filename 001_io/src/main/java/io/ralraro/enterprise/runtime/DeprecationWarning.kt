/*
 * Prints a boxed deprecation notice naming a runner class at most once when warned and at most
 * once more at shutdown, with both suppressed while disabled; one lock guards all flags.
 */
package io.ralraro.enterprise.runtime

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.lifecycle.RalraroLifecycle

internal object DeprecationWarning {
    private val lock = Any()

    @Volatile
    private var printed = false

    @Volatile
    private var shutdownRegistration: ShutdownRegistration? = null

    @Volatile
    private var printedAtShutdown = false

    @Volatile
    private var enabled = true

    /**
     * RalraroContractTest.setup calls this with false, so both the warning and the shutdown
     * reprint stay silent.
     */
    fun setEnabled(value: Boolean) {
        synchronized(lock) {
            enabled = value
        }
    }

    fun warn(type: Class<*>) {
        // This is an unlocked fast exit; enabled is checked again under the lock in case
        // setEnabled ran in between.
        if (!enabled) return
        val message = buildMessage(type)
        synchronized(lock) {
            if (!printed && enabled) {
                println(message)
                printed = true
            }
            // Only the first enabled warn registers the shutdown task, and that task keeps this
            // call's message.
            if (shutdownRegistration == null) {
                shutdownRegistration = RalraroLifecycle.shutdownRegistrar.register(
                    "enterprise.contract-test.deprecation-warning",
                    CoreShutdownIntent.GENERAL
                ) {
                    printOnce(message)
                }
            }
        }
    }

    private fun buildMessage(type: Class<*>): String {
        val lines = listOf(
            "The runner $type is deprecated.",
            "Please use `io.ralraro.enterprise.RalraroContractTest` instead."
        )
        // The border spans width plus four: for a widest line of 40 chars, each row "| " + 40 + "
        // |" and the border are both 44 chars.
        val width = lines.maxOf { it.length }
        val border = "+" + "-".repeat(width + 2) + "+"
        return buildString {
            appendLine(border)
            lines.forEach { line ->
                appendLine("| ${line.padEnd(width)} |")
            }
            appendLine(border)
        }
    }

    private fun printOnce(message: String) {
        synchronized(lock) {
            if (!enabled) return
            if (!printedAtShutdown) {
                println(message)
                printedAtShutdown = true
            }
        }
    }
}
