package io.ralraro.arazzo.internal.async

import io.ralraro.core.log.CompositePrinter
import io.ralraro.core.log.LogMessage

// Printer that discards every log message
class SilentPrinter : CompositePrinter() {
    override fun print(msg: LogMessage, indentation: String) {}
}
