/*
 * Models four flow outcomes: continue, end, retry with a FlowAction, delay, limit and optional
 * target, or goto a required target.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.step.FlowAction

sealed interface FlowControl {
    data object Continue : FlowControl
    data object End : FlowControl
    data class Retry(
        val action: FlowAction,
        val retryAfter: Long,
        val retryLimit: Int,
        val target: WorkflowLookupError?
    ) : FlowControl
    data class Goto(val target: WorkflowLookupError) : FlowControl
}
