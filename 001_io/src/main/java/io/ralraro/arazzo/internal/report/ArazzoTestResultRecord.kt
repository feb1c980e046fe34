/*
 * Holds the outcome of one executed workflow step as a record that Jackson serializes for reports.
 * The secondary constructor flattens an ExecutionResult into request and response log strings,
 * timings, results, API information and a snapshot of the step store. On output, JSON getters turn
 * the testResult and result values into string labels. A top-level extension nests lists of
 * records by spec, workflow and step. toHookTestRecord builds the hook-facing view, taking the raw
 * request and response from an ExecutionResult.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.arazzo.external.InteractionResult
import io.ralraro.arazzo.internal.execution.CriteriaResult
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.InputContext
import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

data class ArazzoTestResultRecord(
    @field:JsonProperty("specId")
    val specId: String,
    @field:JsonProperty("specDisplayName")
    val specDisplayName: String? = null,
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
    @field:JsonProperty("interactions")
    val interactions: List<InteractionResult> = emptyList(),
    @field:JsonProperty("testResult")
    val testResult: TestResult,
    @field:JsonProperty("result")
    val result: Result,
    @field:JsonProperty("actionResults")
    val actionResults: List<ActionExecutionResult> = emptyList(),
    @field:JsonProperty("criteriaResults")
    val criteriaResults: List<CriteriaResult> = emptyList(),
    @field:JsonProperty("apiInformation")
    val apiInformation: ApiInformation,
    @field:JsonProperty("isForInputAssert")
    val isForInputAssert: Boolean,
    @field:JsonProperty("context")
    val context: Map<String, Any>
) {
    /**
     * A partial failure is recorded as NotCovered, so it is labelled "skipped" rather than
     * "failed". The context field is the map returned by stepStore.toMap() when the record is
     * built.
     */
    constructor(
        inputContext: InputContext,
        executionResult: ExecutionResult,
        testDescription: String,
        specId: String = DEFAULT_SPEC_ID,
        specDisplayName: String? = null
    ) : this(
        specId = specId,
        specDisplayName = specDisplayName,
        inputContext = inputContext,
        workflow = executionResult.workflow.workflowId,
        step = executionResult.step.stepId,
        testDescription = testDescription,
        request = executionResult.request?.toLogString(),
        requestTime = executionResult.requestTime,
        response = executionResult.response?.toLogString(),
        responseTime = executionResult.responseTime,
        interactions = executionResult.interactions,
        testResult = if (executionResult.result.isPartialFailure()) TestResult.NotCovered else executionResult.result.testResult(),
        result = executionResult.result,
        actionResults = executionResult.actionResults,
        criteriaResults = executionResult.criteriaResults,
        apiInformation = executionResult.buildApiInformation(),
        isForInputAssert = executionResult.isForInputAssert,
        context = executionResult.stepStore.toMap()
    )

    /**
     * Both timestamps must be present. For example, requestTime 1000 and responseTime 1250 give
     * 250. If either is null the result is 0.
     */
    fun getDurationMs(): Long =
        if (requestTime != null && responseTime != null) {
            responseTime - requestTime
        } else {
            0
        }

    /**
     * Any TestResult other than the three listed here is labelled "failed".
     */
    @JsonGetter("testResult")
    fun testResultLabel(): String =
        when (testResult) {
            TestResult.Success -> "success"
            TestResult.NotCovered -> "skipped"
            TestResult.Error -> "error"
            else -> "failed"
        }

    @JsonGetter("result")
    fun resultReport(): String = result.reportString()

    /**
     * The request and response come from the ExecutionResult passed in, not from the stored log
     * strings. Pass the result this record was built from, or the hook record will mix data from
     * two executions.
     */
    @JsonIgnore
    fun toHookTestRecord(executionResult: ExecutionResult): HookTestRecord =
        HookTestRecord(
            name = testDescription,
            workflow = workflow,
            step = step,
            request = executionResult.request,
            requestTime = executionResult.requestTime,
            response = executionResult.response,
            responseTime = executionResult.responseTime,
            interactions = executionResult.interactions,
            testResult = testResult,
            result = result
        )

    companion object {
        // Used as specId when the secondary constructor is not given one.
        const val DEFAULT_SPEC_ID = "default"
    }
}

/**
 * Groups by specId, then workflow, then step, keeping first-seen order at each level. For example,
 * records (s1,w1,a), (s1,w1,b) and (s1,w2,a) become {s1:{w1:{a,b},w2:{a}}}. An empty list gives an
 * empty map.
 */
fun List<ArazzoTestResultRecord>.groupResults(): Map<String, Map<String, Map<String, List<ArazzoTestResultRecord>>>> =
    groupBy { it.specId }.mapValues { (_, bySpec) ->
        bySpec.groupBy { it.workflow }.mapValues { (_, byWorkflow) ->
            byWorkflow.groupBy { it.step }
        }
    }

// Falls back to the step's own protocol when no server can be extracted.
private fun ExecutionResult.buildApiInformation(): ApiInformation {
    // Any exception thrown while reading the executor becomes null here, which sends both protocol
    // and authority to their fallbacks.
    val extracted = runCatching { step.stepDefinition.executor }.getOrNull()
    val apiName = step.stepDefinition.apiName
    val source = step.stepDefinition.sourceLocation
    val protocolName = extracted?.protocol?.name ?: step.protocol.name
    // The authority is an empty string when there is no executor or when toAuthority returns null.
    val authority = extracted?.toAuthority() ?: ""
    return ApiInformation(apiName, protocolName, authority, source)
}
