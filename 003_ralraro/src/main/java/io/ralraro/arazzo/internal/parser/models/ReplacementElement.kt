/*
 * Pairs a target string with the value placed there; both keys are required.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ReplacementElement(
    @JsonProperty("target", required = true) val target: String,
    @JsonProperty("value", required = true) val value: ExpressionOrValue
)
