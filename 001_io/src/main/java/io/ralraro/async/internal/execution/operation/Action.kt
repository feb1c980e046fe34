/*
 * Names the direction of a message operation and flips it depending on who performs it. parse
 * accepts only the upper-case constant names, while toString yields the lower-case value, so the
 * two are not inverses. forMode and forContext each either keep the action or swap SEND and
 * RECEIVE; resolve, getPrintableAction, labelFor and methodFor just delegate to them.
 */
package io.ralraro.async.internal.execution.operation

import io.ralraro.async.ExecutionMode
import io.ralraro.core.pattern.ContractException

enum class Action(private val value: String) {
    SEND("send"),
    RECEIVE("receive");

    override fun toString(): String {
        return this.value
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "send" or "Send" throws ContractException.
         */
        fun parse(action: String): Action {
            return when(action) {
                "SEND" -> SEND
                "RECEIVE" -> RECEIVE
                else -> throw ContractException("Invalid action: $action. It has to be either 'SEND' or 'RECEIVE'.")
            }
        }
    }

    /**
     * MOCK keeps the action as declared; any other mode swaps it, e.g. SEND becomes RECEIVE.
     */
    fun forMode(mode: ExecutionMode): Action {
        return when(mode) {
            ExecutionMode.MOCK -> identity()
            else -> opposite()
        }
    }

    fun resolve(mode: ExecutionMode): Action = forMode(mode)

    fun labelFor(context: String): Action = forContext(context)

    fun getPrintableAction(mode: ExecutionMode): String = forMode(mode).name

    fun methodFor(context: String): Action = forContext(context)

    /**
     * Only the exact string "ContractTest" keeps this action; every other context, including an
     * empty one, gets the opposite.
     */
    fun forContext(context: String): Action {
        return when(context) {
            "ContractTest" -> this
            else -> opposite()
        }
    }

    private fun opposite(): Action {
        return if (this == SEND) RECEIVE else SEND
    }

    private fun identity(): Action {
        return this
    }
}
