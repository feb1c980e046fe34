package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One AsyncAPI mock exchange as reported to the studio stream. Wire keys follow the async test
 * result event: label is the operation, target the channel, type the action, status the coverage
 * status and response the result.
 */
@Serializable
data class AsyncMockServerEvent(
    @SerialName("coverage") val coverageId: Int,
    @SerialName("operationId") val label: String,
    @SerialName("channel") val target: String,
    @SerialName("action") val type: String,
    @SerialName("coverageStatus") val status: String,
    @SerialName("result") val response: String,
    @SerialName("type") val kind: String = "AsyncMockServerEvent",
)
