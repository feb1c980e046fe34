/*
 * Wraps three request kinds (HTTP, message and gRPC body) behind one sealed type that renders each
 * as log text or as a JSON object. Each variant's overrides only call the shared interface
 * defaults, which switch on the variant.
 */
package io.ralraro.arazzo.external

import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.HttpRequest
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

sealed interface RequestType {
    data class Http(val request: HttpRequest) : RequestType {
        override fun toLogString(): String {
            return super.toLogString()
        }

        override fun toValue(): JSONObjectValue {
            return super.toValue()
        }
    }

    data class Message(val messageValue: MessageValueDTO) : RequestType {
        override fun toLogString(): String {
            return super.toLogString()
        }

        override fun toValue(): JSONObjectValue {
            return super.toValue()
        }
    }

    data class Grpc(val body: Value) : RequestType {
        override fun toLogString(): String {
            return super.toLogString()
        }

        override fun toValue(): JSONObjectValue {
            return super.toValue()
        }
    }

    /**
     * gRPC text comes from toValue, so its body is logged inside an object with a body key.
     */
    fun toLogString(): String {
        return when (this) {
            is Http -> request.toLogString()
            is Grpc -> toValue().toStringLiteral()
            is Message -> messageValue.toStringLiteral()
        }
    }

    /**
     * The when lists every variant, so a new variant must be added here and in toLogString.
     */
    fun toValue(): JSONObjectValue {
        return when (this) {
            is Http -> request.toJSON()
            is Message -> messageValue.toValue()
            is Grpc -> JSONObjectValue(mapOf("body" to body))
        }
    }
}
