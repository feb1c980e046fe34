/*
 * Holds a mismatch message, its separate error strings and an optional failure, and can print them
 * to the console.
 */
package io.ralraro.async.internal.errors

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.core.Result

class MismatchException(override val message: String, val errors: List<String>, val failure: Result.Failure? = null) : Throwable() {
    fun printErrors(executionMode: ExecutionMode) {
        consoleLogWithTag("$message The mismatch errors are as follows:$newLine", executionMode)
        // Numbering starts at one, so the first error prints as "1. ".
        errors.forEachIndexed { i, e -> consoleLog("${i + 1}. $e$newLine") }
    }
}
