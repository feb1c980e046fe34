/*
 * Holds what running one workflow step produced: its Result and two ExecutionContext values,
 * stepStore and updatedStore. It may also hold the request, the response and their times, plus
 * action and criteria result lists that default to empty.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.diagram.ActionResult
import io.ralraro.core.Result

data class ExecutionResult(
    val workflow: ArazzoWorkflow,
    val step: ArazzoStep,
    val result: Result,
    val stepStore: ExecutionContext,
    val updatedStore: ExecutionContext,
    val request: RequestType? = null,
    val response: ResponseType? = null,
    val requestTime: Long? = null,
    val responseTime: Long? = null,
    val actionResults: List<ActionResult> = emptyList(),
    val criteriaResults: List<CriteriaResult> = emptyList(),
    val isForInputAssert: Boolean = false,
)
