/*
 * Holds a message's headers and payload, copied from a MessageEntry or turned back into one for
 * its string literal.
 */
package io.ralraro.async.core.api

import io.ralraro.async.core.correlation.MessageEntry
import io.ralraro.core.value.Value

data class MessageValueDTO(
    val headers: Map<String, Any>,
    val payload: Value
) {

    constructor(messageValue: MessageEntry) : this(
        headers = messageValue.headers(),
        payload = messageValue.payload()
    )

    fun toStringLiteral(): String {
        // A new MessageEntry is built on each call.
        val messageValue = MessageEntry(headers, payload)
        return messageValue.toStringLiteral()
    }
}
