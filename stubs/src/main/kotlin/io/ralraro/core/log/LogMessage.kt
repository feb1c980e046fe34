// Stand-in for the missing shared library: io.ralraro.core.log.LogMessage, StringLog (written from its callers).
package io.ralraro.core.log

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** A message a logger prints: as text on a text console or file, as JSON on a JSON console. */
interface LogMessage {
    fun toJSONObject(): JSONObjectValue
    fun toLogString(): String
}

class StringLog(private val msg: String) : LogMessage {
    override fun toJSONObject(): JSONObjectValue = JSONObjectValue(mapOf<String, Value>("message" to StringValue(msg)))
    override fun toLogString(): String = msg
}

/** A failure with an optional message; the text form is the message followed by the cause chain. */
class ExceptionLog(private val e: Throwable, private val msg: String? = null) : LogMessage {
    override fun toJSONObject(): JSONObjectValue {
        val fields = linkedMapOf<String, Value>()
        if (msg != null) fields["message"] = StringValue(msg)
        fields["exception"] = StringValue(io.ralraro.core.utilities.exceptionCauseMessage(e))
        fields["stackTrace"] = StringValue(e.stackTraceToString())
        return JSONObjectValue(fields)
    }

    override fun toLogString(): String {
        val cause = io.ralraro.core.utilities.exceptionCauseMessage(e)
        return if (msg.isNullOrBlank()) cause else "$msg: $cause"
    }
}

/** Debug form of a failure: the text form also carries the stack trace. */
class VerboseExceptionLog(private val e: Throwable, private val msg: String? = null) : LogMessage {
    override fun toJSONObject(): JSONObjectValue = ExceptionLog(e, msg).toJSONObject()
    override fun toLogString(): String = ExceptionLog(e, msg).toLogString() + System.lineSeparator() + e.stackTraceToString()
}
