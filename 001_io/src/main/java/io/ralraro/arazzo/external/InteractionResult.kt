/*
 * Holds one labelled exchange with its timing and outcome. When Jackson writes it as JSON, it
 * skips the raw request, response and result and writes their text forms under the same names
 * instead.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore

import io.ralraro.core.Result

data class InteractionResult(
    val label: String,
    @get:JsonIgnore
    val request: RequestType,
    val requestTime: Long,
    @get:JsonIgnore
    val response: ResponseType? = null,
    val responseTime: Long? = null,
    @get:JsonIgnore
    val result: Result
) {
    @JsonGetter("request")
    fun requestAsText(): String = request.toLogString()

    /**
     * Yields null when no response was recorded, so the JSON response field is null too.
     */
    @JsonGetter("response")
    fun responseAsText(): String? = response?.toLogString()

    @JsonGetter("result")
    fun resultAsText(): String = result.reportString()
}
