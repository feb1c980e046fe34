/*
 * Lists the moves a flow can take: end, go to a target, retry an action with a delay, a limit and
 * an optional target, or continue.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.arazzo.internal.async.Action

sealed interface FlowAction{
    data object End : FlowAction
    data class Goto(val target: LookupFailure) : FlowAction
    data class Retry(
        val action: Action,
        val retryAfter: Long,
        val retryLimit: Int,
        val target: LookupFailure?
    ) : FlowAction

    data object Continue : FlowAction
}
