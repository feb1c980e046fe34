package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

/**
 * Records one mocked step: its request and optional response with their times, the result and
 * details, the stub test result, and the workflow context.
 */
data class WorkflowMockEvent(
    val name: String,
    val workflow: String,
    val step: String,
    val result: Result,
    val details: String,
    val request: RequestType,
    val requestTime: Long,
    val response: ResponseType?,
    val responseTime: Long?,
    val stubResult: TestResult,
    val store: WorkflowContext
)
