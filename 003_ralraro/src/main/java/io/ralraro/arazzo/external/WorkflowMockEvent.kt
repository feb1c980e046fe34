/*
 * Immutable record delivered to WorkFlowMockHook.onEvent, pairing a request and its time with a
 * response and response time that may be null, plus the outcome, the stub result and the execution
 * context.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.runner.ExecutionContext
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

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
    val store: ExecutionContext
)
