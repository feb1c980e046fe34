/*
 * Wraps an outgoing request as either an HTTP request or an async message, so callers can log it
 * or turn it into JSON without checking which kind it is.
 */
package io.ralraro.arazzo.external

import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.HttpRequest
import io.ralraro.core.value.JSONObjectValue

sealed interface RequestType {
    data class Http(
        val request: HttpRequest,
    ) : RequestType

    data class Message(
        val messageValue: MessageValueDTO,
    ) : RequestType

    fun toLogString(): String {
        return when (this) {
            is Http -> request.toLogString()
            is Message -> messageValue.toStringLiteral()
        }
    }

    /**
     * Both branches return a JSONObjectValue, so either kind gives the same type of value.
     */
    fun toValue(): JSONObjectValue {
        return when (this) {
            is Http -> request.toJSON()
            is Message -> messageValue.toValue()
        }
    }
}
