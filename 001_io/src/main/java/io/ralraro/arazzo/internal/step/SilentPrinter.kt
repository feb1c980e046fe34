/*
 * Swallows every log message by overriding print with an empty body, producing no output.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.core.log.CompositePrinter
import io.ralraro.core.log.LogMessage

class SilentPrinter: CompositePrinter() {
    override fun print(msg: LogMessage, indentation: String) {
        // Intentionally discards every message.
    }
}
