/*
 * Names the two directions of an async message exchange, maps each to its opposite, and parses a
 * direction from case-insensitive text or from an Action resolved for an execution mode.
 */
package io.ralraro.async.api

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.execution.operation.Action

@Suppress("unused")
enum class AsyncActionType(val value: String) {
    SEND("send"),
    RECEIVE("receive");

    fun reverse(): AsyncActionType = when(this) {
        SEND -> RECEIVE
        RECEIVE -> SEND
    }

    companion object {
        fun from(value: String): AsyncActionType = when(value.lowercase()) {
            "send" -> SEND
            "receive" -> RECEIVE
            else -> throw Exception("Invalid action: $value. It has to be either 'send' or 'receive'.")
        }

        /**
         * The Action is first resolved through forMode, so the same Action can give different
         * results in different execution modes.
         */
        fun from(value: Action, executionMode: ExecutionMode): AsyncActionType = when(value.forMode(executionMode)) {
            Action.SEND -> SEND
            Action.RECEIVE -> RECEIVE
        }
    }
}
