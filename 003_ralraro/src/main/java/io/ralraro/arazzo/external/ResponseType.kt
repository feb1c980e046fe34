/*
 * Wraps a received response as either an HTTP response or an async message, so callers can log it
 * or turn it into JSON without checking which kind it is.
 */
package io.ralraro.arazzo.external

import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue

sealed interface ResponseType {
    data class Http(
        val response: HttpResponse,
    ) : ResponseType

    data class Message(
        val messageValue: MessageValueDTO,
    ) : ResponseType

    fun toLogString(): String {
        return when (this) {
            is Http -> response.toLogString()
            is Message -> messageValue.toStringLiteral()
        }
    }

    /**
     * Both branches return a JSONObjectValue, so either kind gives the same type of value.
     */
    fun toValue(): JSONObjectValue {
        return when (this) {
            is Http -> response.toJSON()
            is Message -> messageValue.toValue()
        }
    }
}
