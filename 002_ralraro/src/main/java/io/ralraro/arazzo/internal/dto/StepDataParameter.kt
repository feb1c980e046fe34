/*
 * Holds a step parameter's name, its placement read through ParameterIn, and a value of any
 * non-null type.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class StepDataParameter(
    @JsonProperty("name")
    val name: String,

    @JsonProperty("in")
    val `in`: ParameterIn,

    @JsonProperty("value")
    val value: Any
)
