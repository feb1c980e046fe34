/*
 * Holds the outcome of running one step of a workflow: its Result, two WorkflowContext values, an
 * optional request and response with their times, and interaction, action and criteria results.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.external.InteractionResult
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.report.ActionExecutionResult
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.core.Result

/**
 * Only workflow, step, result and both contexts are required; request, response and times default
 * to null, the three lists to empty, and isForInputAssert to false.
 */
data class ExecutionResult(
    val workflow: ArazzoWorkflow,
    val step: ArazzoStep,
    val result: Result,
    val stepStore: WorkflowContext,
    val updatedStore: WorkflowContext,
    val request: RequestType? = null,
    val response: ResponseType? = null,
    val requestTime:Long? = null,
    val responseTime:Long? = null,
    val interactions: List<InteractionResult> = emptyList(),
    val actionResults: List<io.ralraro.arazzo.internal.report.ActionExecutionResult> = emptyList(),
    val criteriaResults: List<CriteriaResult> = emptyList(),
    val isForInputAssert: Boolean = false,
)
