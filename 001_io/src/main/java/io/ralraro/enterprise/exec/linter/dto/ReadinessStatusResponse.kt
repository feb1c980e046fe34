/*
 * Jackson-mapped readiness answer with a status and optional codes.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * If codes is left at its null default, NON_NULL drops the key instead of writing null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ReadinessStatusResponse @JsonCreator constructor(
    @JsonProperty("status")
    val status: String,
    @JsonProperty("codes")
    val codes: List<String>? = null
)
