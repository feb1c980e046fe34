/*
 * Holds one hook test outcome for a workflow step: its names, an optional request and response
 * with their times, and both the reporter test result and the core result.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

data class HookTestRecord(
    val name: String,
    val workflow: String,
    val step: String,
    val request: String? = null,
    val requestTime: Long? = null,
    val response: String? = null,
    val responseTime: Long? = null,
    val testResult: TestResult,
    val result: Result,
)
