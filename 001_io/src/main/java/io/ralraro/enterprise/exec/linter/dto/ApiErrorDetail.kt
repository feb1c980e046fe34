/*
 * Pairs a field name with a message, read and written under the same JSON keys through Jackson's
 * parameter and field annotations.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class ApiErrorDetail @JsonCreator constructor(
    @param:JsonProperty("field") @field:JsonProperty("field") val field: String,
    @param:JsonProperty("message") @field:JsonProperty("message") val message: String,
)
