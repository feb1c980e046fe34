/*
 * Holds one validation finding: its JSON path, message text and severity, with Jackson property
 * names fixed on both constructor parameters and fields.
 */
package io.ralraro.openapi.exampleresults

import com.fasterxml.jackson.annotation.JsonProperty

data class ExampleValidationResult(
    @param:JsonProperty("jsonPath")
    @field:JsonProperty("jsonPath")
    val jsonPath: String,
    @param:JsonProperty("description")
    @field:JsonProperty("description")
    val description: String,
    @param:JsonProperty("severity")
    @field:JsonProperty("severity")
    val severity: ValidationSeverity
)
