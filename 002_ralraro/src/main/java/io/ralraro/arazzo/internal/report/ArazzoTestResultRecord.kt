/*
 * Holds one step's test outcome for a report, built from an executed step's result together with
 * the input context it ran under. The secondary constructor copies the step's data out of an
 * ExecutionResult. The status and result getters expose string forms of testResult and result
 * under those same JSON names. toHookTestRecord then passes a smaller set of the same fields to
 * hooks.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.arazzo.internal.flow.CriteriaResult
import io.ralraro.arazzo.internal.flow.ExecutionResult
import io.ralraro.arazzo.internal.flow.InputContext
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

internal data class ArazzoTestResultRecord(
    @JsonProperty("inputContext") val inputContext: InputContext,
    @JsonProperty("workflow") val workflow: String,
    @JsonProperty("step") val step: String,
    @JsonProperty("testDescription") val testDescription: String,
    @JsonProperty("request") val request: String? = null,
    @JsonProperty("requestTime") val requestTime: Long? = null,
    @JsonProperty("response") val response: String? = null,
    @JsonProperty("responseTime") val responseTime: Long? = null,
    @JsonProperty("testResult") val testResult: TestResult,
    @JsonProperty("result") val result: io.ralraro.core.Result,
    @JsonProperty("actionResults") val actionResults: List<ActionExecutionResult> = emptyList(),
    @JsonProperty("criteriaResults") val criteriaResults: List<CriteriaResult> = emptyList(),
    @JsonProperty("apiInformation") val apiInformation: ApiInformation,
    @JsonProperty("isForInputAssert") val isForInputAssert: Boolean,
    @JsonProperty("context") val context: Map<String, Any>,
) {
    /**
     * Takes the workflow and step ids from the execution result's workflow and step.
     * ApiInformation is built from the step's apiSpec, with apiName used as the path and the
     * operation's HTTP method used by name. The step store is converted to a map to become the
     * context.
     */
    internal constructor(
        inputContext: InputContext,
        executionResult: ExecutionResult,
        testDescription: String,
    ) : this(
        inputContext = inputContext,
        workflow = executionResult.workflow.workflowId,
        step = executionResult.step.stepId,
        testDescription = testDescription,
        request = executionResult.request,
        requestTime = executionResult.requestTime,
        response = executionResult.response,
        responseTime = executionResult.responseTime,
        // partial failures are reported as not covered
        testResult = if (executionResult.result.isPartialFailure()) TestResult.NotCovered else executionResult.result.testResult(),
        result = executionResult.result,
        actionResults = executionResult.actionResults,
        criteriaResults = executionResult.criteriaResults,
        apiInformation = ApiInformation(
            path = executionResult.step.apiSpec.apiName,
            method = executionResult.step.apiSpec.operation.method.name,
            operationId = executionResult.step.apiSpec.operation.operationId,
            url = executionResult.step.apiSpec.url,
        ),
        isForInputAssert = executionResult.isForInputAssert,
        context = executionResult.stepStore.toMap(),
    )

    /**
     * Gives the elapsed time between request and response, and falls back to 0 when either time is
     * absent. For example, requestTime 1000 and responseTime 1250 give 250.
     */
    val duration: Long
        get() = if (requestTime != null && responseTime != null) responseTime - requestTime else 0L

    /**
     * Maps the result to a report word: Success becomes success, NotCovered becomes skipped and
     * Error becomes error. Every other TestResult value falls through to failed.
     */
    @get:JsonGetter("testResult")
    val testResultStatus: String
        get() = when (testResult) {
            TestResult.Success -> "success"
            TestResult.NotCovered -> "skipped"
            TestResult.Error -> "error"
            else -> "failed"
        }

    /**
     * The report text comes from the Result's own reportString.
     */
    @get:JsonGetter("result")
    val resultReport: String
        get() = result.reportString()

    /**
     * Leaves out inputContext, actionResults, criteriaResults, apiInformation, isForInputAssert
     * and context. It passes testResult as the TestResult value rather than the mapped status
     * string.
     */
    @JsonIgnore
    internal fun toHookTestRecord(): HookTestRecord = HookTestRecord(
        testDescription = testDescription,
        workflow = workflow,
        step = step,
        request = request,
        requestTime = requestTime,
        response = response,
        responseTime = responseTime,
        testResult = testResult,
        result = result,
    )
}
