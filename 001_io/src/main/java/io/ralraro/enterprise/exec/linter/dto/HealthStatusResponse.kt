/*
 * Carries a health status string and an optional code for JSON output.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * With NON_NULL, a null code is omitted, so the body may hold only status.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class HealthStatusResponse @JsonCreator constructor(
    @param:JsonProperty("status") @field:JsonProperty("status") val status: String,
    @param:JsonProperty("code") @field:JsonProperty("code") val code: String? = null,
)
