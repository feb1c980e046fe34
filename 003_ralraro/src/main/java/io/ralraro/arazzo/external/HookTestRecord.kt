/*
 * Holds one hook test record for a named workflow step: optional request, response and their
 * times, plus a required TestResult and Result.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

data class HookTestRecord(val name: String, val workflow: String, val step: String, val request: RequestType? = null, val requestTime: Long? = null, val response: ResponseType? = null, val responseTime: Long? = null, val testResult: TestResult, val result: Result)
