/*
 * Bundles what running one workflow step produced: its Result, two run contexts, optional request
 * and response text with their times, action and criteria results, and a flag marking an
 * input-assert run.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.Workflow
import io.ralraro.arazzo.internal.report.ActionExecutionResult
import io.ralraro.core.Result

data class ExecutionResult(
    val workflow: Workflow,
    val step: ArazzoStep,
    val result: Result,
    val stepStore: RunContext,
    val updatedStore: RunContext,
    val request: String? = null,
    val response: String? = null,
    val requestTime: Long? = null,
    val responseTime: Long? = null,
    val actionResults: List<ActionExecutionResult> = emptyList(),
    val criteriaResults: List<CriteriaResult> = emptyList(),
    val isForInputAssert: Boolean = false,
)
