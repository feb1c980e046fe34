package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.Serializable

/**
 * The answer to a mock start: where the mock runs and the event id its traffic streams under. A
 * failure carries only the message.
 */
@Serializable
data class MockStartResult(
    val specPath: String = "",
    val port: Int = 0,
    val url: String = "",
    val message: String,
    val eventId: String = "",
) {
    companion object {
        fun failure(message: String): MockStartResult = MockStartResult(message = message)
    }
}
