/*
 * Turns mock events from three sources into one serializable record with name, result, details,
 * elapsed time and text forms of request and response.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.kafka.mock.KafkaMockEvent
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import kotlinx.serialization.Serializable

@Serializable
data class MockData (
    val name: String,
    val result: TestResult,
    val details: String,
    val time: Long,
    val request: String = "No Request",
    val response: String = "No Response"
) {
    constructor(data: MockEvent, result: TestResult) : this(
        data.name,
        result,
        data.details,
        data.responseTime?.minus(data.requestTime) ?: 0,
        data.request.toLogString(),
        data.response?.toLogString() ?: "No Response"
    )

    constructor(event: KafkaMockEvent, result: TestResult) : this(
        event.name,
        result,
        event.details,
        event.responseTime?.minus(event.requestTime) ?: 0,
        event.request.toStringLiteral(),
        event.response?.toStringLiteral() ?: "No Response"
    )

    constructor(event: WorkflowMockEvent, result: TestResult) : this(
        event.name,
        result,
        event.details,
        event.responseTime?.minus(event.requestTime) ?: 0,
        event.request,
        event.response ?: "No Response"
    )
}
