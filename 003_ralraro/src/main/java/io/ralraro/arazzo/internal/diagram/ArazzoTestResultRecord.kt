/*
 * Flattens one executed step into a record that Jackson can serialize for reports. The secondary
 * constructor pulls these values out of an ExecutionResult: workflow and step ids, logged request
 * and response text, timings, results, API operation details and the step store as a map. Getters
 * annotated for the testResult and result keys map those values to strings. toHookTestRecord
 * projects the record onto the smaller HookTestRecord, and the caller supplies the request and
 * response types.
 */
package io.ralraro.arazzo.internal.diagram

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.runner.CriteriaResult
import io.ralraro.arazzo.internal.runner.ExecutionResult
import io.ralraro.arazzo.internal.runner.InputContext
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

/**
 * Request, response and their two times default to null, and the action and criteria lists default
 * to empty, so a record can be built without them.
 */
data class ArazzoTestResultRecord(
    @field:JsonProperty("inputContext")
    val inputContext: InputContext,
    @field:JsonProperty("workflow")
    val workflow: String,
    @field:JsonProperty("step")
    val step: String,
    @field:JsonProperty("testDescription")
    val testDescription: String,
    @field:JsonProperty("request")
    val request: String? = null,
    @field:JsonProperty("requestTime")
    val requestTime: Long? = null,
    @field:JsonProperty("response")
    val response: String? = null,
    @field:JsonProperty("responseTime")
    val responseTime: Long? = null,
    @field:JsonProperty("testResult")
    val testResult: TestResult,
    @field:JsonProperty("result")
    val result: Result,
    @field:JsonProperty("actionResults")
    val actionResults: List<ActionResult> = emptyList(),
    @field:JsonProperty("criteriaResults")
    val criteriaResults: List<CriteriaResult> = emptyList(),
    @field:JsonProperty("apiInformation")
    val apiInformation: ApiInformation,
    @field:JsonProperty("isForInputAssert")
    val isForInputAssert: Boolean,
    @field:JsonProperty("context")
    val context: Map<String, Any?>
) {
    /**
     * Takes every value from the given ExecutionResult except the description. A partial failure
     * overrides the computed test result with NotCovered, while the raw result is still kept.
     */
    constructor(
        inputContext: InputContext,
        executionResult: ExecutionResult,
        testDescription: String
    ) : this(
        inputContext = inputContext,
        workflow = executionResult.workflow.workflowId,
        step = executionResult.step.getStepId(),
        testDescription = testDescription,
        request = executionResult.request?.toLogString(),
        requestTime = executionResult.requestTime,
        response = executionResult.response?.toLogString(),
        responseTime = executionResult.responseTime,
        // Partial failures are reported as not covered
        testResult = if (executionResult.result.isPartialFailure()) {
            TestResult.NotCovered
        } else {
            executionResult.result.testResult()
        },
        result = executionResult.result,
        actionResults = executionResult.actionResults,
        criteriaResults = executionResult.criteriaResults,
        apiInformation = ApiInformation(
            name = executionResult.step.apiOperation.getApiName(),
            method = executionResult.step.apiOperation.operation.method.name,
            path = executionResult.step.apiOperation.operation.path,
            baseUrl = executionResult.step.apiOperation.baseUrl
        ),
        isForInputAssert = executionResult.isForInputAssert,
        context = executionResult.stepStore.asMap()
    )

    /**
     * Returns 0 unless both times are set. For example, requestTime 1000 and responseTime 1250
     * give 250.
     */
    fun durationMillis(): Long {
        if (requestTime != null && responseTime != null) {
            return responseTime - requestTime
        }
        return 0
    }

    @JsonGetter("testResult")
    fun testResultStatus(): String {
        // Any TestResult other than the three named ones, including values added later, is
        // reported as failed.
        return when (testResult) {
            TestResult.Success -> "success"
            TestResult.NotCovered -> "skipped"
            TestResult.Error -> "error"
            else -> "failed"
        }
    }

    @JsonGetter("result")
    fun resultReport(): String {
        return result.reportString()
    }

    @JsonIgnore
    fun toHookTestRecord(
        requestType: RequestType? = null,
        responseType: ResponseType? = null
    ): HookTestRecord {
        // The stored requestTime and responseTime are passed unchanged into the elapsed-time
        // fields.
        return HookTestRecord(
            testDescription = testDescription,
            workflow = workflow,
            step = step,
            requestType = requestType,
            requestElapsedTime = requestTime,
            responseType = responseType,
            responseElapsedTime = responseTime,
            testResult = testResult,
            result = result
        )
    }
}
