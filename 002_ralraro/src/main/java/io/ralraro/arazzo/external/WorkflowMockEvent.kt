/*
 * Immutable record of one mock step, delivered to WorkFlowMockHook.onEvent. It carries request and
 * response text with their times, the result and the run context.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.flow.RunContext
import io.ralraro.reporter.model.TestResult

data class WorkflowMockEvent(
    val name: String,
    val workflow: String,
    val step: String,
    val details: String,
    val request: String,
    val requestTime: Long,
    val response: String?,
    val responseTime: Long?,
    val result: TestResult,
    val store: RunContext
)
