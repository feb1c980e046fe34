/*
 * Pairs a channel name and action with the message and operation id taken from an AsyncAPI 2.6.0
 * operation, built through the Factory companion.
 */
package io.ralraro.async.internal.channel

import com.asyncapi.v2._6_0.model.channel.operation.Operation
import io.ralraro.async.internal.execution.operation.Action

data class ChannelInfo(val name: String, val message: Any, val action: Action, val operationId: String) {
    override fun toString(): String =
        "Channel(name=$name, message=$message, action=$action, operationId=$operationId)"

    companion object Factory {
        // Returns null when there is no operation or the operation carries no message.
        fun create(name: String, action: Action, operation: Operation?): ChannelInfo? {
            val message = operation?.message ?: return null
            // A missing operationId becomes an empty string, so operationId is never null.
            return ChannelInfo(name, message, action, operation.operationId ?: "")
        }
    }
}
