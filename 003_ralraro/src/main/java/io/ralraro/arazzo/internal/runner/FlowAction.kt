/*
 * Models the flow choices Continue, End, Goto a target, and Retry, which carries an Action,
 * retryAfter, retryLimit and an optional target.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.internal.async.Action

sealed interface FlowAction {
    data object Continue : FlowAction
    data object End : FlowAction
    data class Goto(val target: LookupError) : FlowAction
    data class Retry(
        val action: Action,
        val retryAfter: Long,
        val retryLimit: Int,
        val target: LookupError?,
    ) : FlowAction
}
