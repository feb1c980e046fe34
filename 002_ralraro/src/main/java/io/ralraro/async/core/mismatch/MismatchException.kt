/*
 * Carries a mismatch summary message and the list of individual errors. It can print both to the
 * console for a given execution mode.
 */
package io.ralraro.async.core.mismatch

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine

class MismatchException(
    override val message: String,
    val mismatchErrors: List<String>
) : Throwable() {

    /**
     * The summary is logged with the mode's tag, then each error on its own line, numbered from 1.
     */
    fun logMismatches(mode: ExecutionMode) {
        consoleLogWithTag("$message The mismatch errors are as follows:$newLine", mode)
        mismatchErrors.forEachIndexed { index: Int, error: String ->
            consoleLog("${index + 1}. $error$newLine")
        }
    }
}
