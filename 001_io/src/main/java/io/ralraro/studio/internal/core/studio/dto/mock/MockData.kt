/*
 * Records one mock interaction for serialization: its name, test outcome, details, issues, elapsed
 * time, request and response snapshots, and qualifiers. Three secondary constructors map stub,
 * async and workflow mock events into this shape, each deriving time the same way. Only the
 * stub-event constructor fills qualifiers and the hook snapshots; the others keep their defaults.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.core.Issue
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.studio.internal.core.studio.dto.CtrfTestQualifiersListSerializer
import kotlinx.serialization.Serializable

/**
 * Qualifiers go through a custom list serializer, and the last three fields have defaults so the
 * async and workflow constructors can leave them out.
 */
@Serializable
data class MockData(
    val name: String,
    val result: TestResult,
    val details: String,
    val issues: List<Issue>,
    val time: Long,
    val request: IOData?,
    val response: IOData?,
    @Serializable(with = CtrfTestQualifiersListSerializer::class) val qualifiers: List<CtrfTestQualifiers> = listOf(),
    val preHookRequest: IOData? = null,
    val postHookResponse: IOData? = null
) {
    /**
     * Time is responseTime minus requestTime, so 1500 and 1200 give 300, or 0 when responseTime is
     * null. A terminated connection adds the single TERMINATED qualifier, and hook results are
     * converted only when present.
     */
    constructor(data: MockEvent, result: TestResult) : this(
        name = data.name,
        result = result,
        details = data.details,
        issues = data.result.toIssues(),
        time = (data.responseTime?.let { it - data.requestTime } ?: 0),
        request = data.request.let { IOData.from(it) },
        response = data.response.let { IOData.from(it) },
        qualifiers = if (data.terminatedConnection) listOf(CtrfTestQualifiers.TERMINATED) else listOf(),
        preHookRequest = data.preHookRequest?.let { IOData.fromRequestInterceptorResult(it) },
        postHookResponse = data.postHookResponse?.let { IOData.fromResponseInterceptorResult(it) }
    )

    /**
     * Async events supply no termination flag or hook data, so qualifiers stay empty and both hook
     * fields stay null.
     */
    constructor(event: AsyncMockEvent, result: TestResult) : this(
        name = event.name,
        result = result,
        details = event.details,
        issues = event.result.toIssues(),
        time = (event.responseTime?.let { it - event.requestTime } ?: 0),
        request = event.request.let { IOData.from(it) },
        response = event.response.let { IOData.from(it) }
    )

    /**
     * Workflow events follow the same mapping and elapsed-time rule as async events.
     */
    constructor(event: WorkflowMockEvent, result: TestResult) : this(
        name = event.name,
        result = result,
        details = event.details,
        issues = event.result.toIssues(),
        time = (event.responseTime?.let { it - event.requestTime } ?: 0),
        request = event.request.let { IOData.from(it) },
        response = event.response.let { IOData.from(it) }
    )
}
