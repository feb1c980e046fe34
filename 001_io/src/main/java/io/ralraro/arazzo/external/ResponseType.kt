/*
 * Wraps the three kinds of response a workflow step can get (an HTTP response, an async message,
 * or a gRPC body with its status) behind one sealed interface. Callers can log or convert any of
 * them without knowing the transport. Both methods dispatch with an exhaustive when, so a new
 * variant must be handled in each.
 */
package io.ralraro.arazzo.external

import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.model.GrpcStatus

sealed interface ResponseType {
    data class Http(val response: HttpResponse) : ResponseType
    data class Message(val messageValue: MessageValueDTO) : ResponseType
    data class Grpc(val body: Value, val status: GrpcStatus) : ResponseType

    fun toLogString(): String {
        return when (this) {
            is Http -> response.toLogString()
            is Message -> messageValue.toStringLiteral()
            is Grpc -> toValue().toStringLiteral()
        }
    }

    fun toValue(): JSONObjectValue {
        return when (this) {
            is Http -> response.toJSON()
            is Message -> this.messageValue.toValue()
            is Grpc -> JSONObjectValue(
                mapOf(
                    "body" to body,
                    "status" to JSONObjectValue(
                        mapOf(
                            "code" to NumberValue(status.code),
                            "message" to StringValue(status.message),
                            "details" to JSONArrayValue(status.details)
                        )
                    )
                )
            )
        }
    }
}
