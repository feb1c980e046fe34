/*
 * Serializable mock definition keyed by path and method, holding the response as text plus an
 * optional request content type.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.dto.mock.MockServerEvent
import kotlinx.serialization.Serializable

@Serializable
data class MockDataRequest(
    val path: String,
    val method: String,
    val response: String,
    val requestContentType: String? = null
) {
    /**
     * Copies path and method from the event; the stored response is whatever its toString()
     * yields.
     */
    constructor(event: MockServerEvent, requestContentType: String?) : this(
        path = event.path,
        method = event.method,
        response = event.response.toString(),
        requestContentType = requestContentType
    )
}
