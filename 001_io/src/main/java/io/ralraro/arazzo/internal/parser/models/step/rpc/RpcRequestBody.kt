/*
 * Sealed RPC request body holding either one message object or a list of streamed messages, each
 * serialized as its bare value.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc

import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonDeserialize(using = RpcRequestBodyDeserializer::class)
sealed interface RpcRequestBody<TSingle, TStream> {
    data class Single<T : Any>(
        @get:JsonValue val body: T
    ) : RpcRequestBody<Nothing, Nothing>

    data class Stream<T>(
        @get:JsonValue val messages: List<T>
    ) : RpcRequestBody<Nothing, Nothing>
}
