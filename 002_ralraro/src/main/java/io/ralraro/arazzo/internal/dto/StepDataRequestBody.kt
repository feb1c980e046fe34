/*
 * Jackson-mapped pair of a request body's content type and its untyped, possibly null payload.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

internal data class StepDataRequestBody(
    @field:JsonProperty("contentType")
    val contentType: String?,

    @field:JsonProperty("payload")
    val payload: Any?
)
