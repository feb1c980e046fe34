/*
 * Holds an error reply made of a code, a message and a request id, with optional field-level
 * details and an upstream status, mapped to and from JSON by Jackson.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * NON_NULL leaves details and upstreamStatus out of the output whenever they are null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ApiErrorResponse @JsonCreator constructor(
    @param:JsonProperty("code") @field:JsonProperty("code") val code: String,
    @param:JsonProperty("message") @field:JsonProperty("message") val message: String,
    @param:JsonProperty("requestId") @field:JsonProperty("requestId") val requestId: String,
    @param:JsonProperty("details") @field:JsonProperty("details") val details: List<ApiErrorDetail>? = null,
    @param:JsonProperty("upstreamStatus") @field:JsonProperty("upstreamStatus") val upstreamStatus: Int? = null,
)
