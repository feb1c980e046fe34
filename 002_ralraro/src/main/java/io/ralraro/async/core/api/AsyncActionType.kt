/*
 * Names the two message actions with their lowercase text values and converts between them,
 * strings and mode-adjusted directions.
 */
package io.ralraro.async.core.api

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.model.exchange.MessageDirection

enum class AsyncActionType(val value: String) {
    SEND("send"),
    RECEIVE("receive");

    fun reverse(): AsyncActionType = when (this) {
        SEND -> RECEIVE
        RECEIVE -> SEND
    }

    companion object {
        /**
         * Matching ignores case, so "SEND" gives SEND; any other text throws an Exception.
         */
        fun from(value: String): AsyncActionType {
            return when (value.lowercase()) {
                "send" -> SEND
                "receive" -> RECEIVE
                else -> throw Exception("Invalid action: $value. It has to be either 'send' or 'receive'.")
            }
        }

        /**
         * The direction passes through forMode first, so the result reflects the execution mode
         * rather than the raw direction.
         */
        fun from(value: MessageDirection, executionMode: ExecutionMode): AsyncActionType {
            return when (value.forMode(executionMode)) {
                MessageDirection.SEND -> SEND
                MessageDirection.RECEIVE -> RECEIVE
            }
        }
    }
}
