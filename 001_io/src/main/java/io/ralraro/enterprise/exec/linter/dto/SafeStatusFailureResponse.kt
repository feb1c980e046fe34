/*
 * Jackson-mapped failure record pairing when it happened with why, both as plain strings.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class SafeStatusFailureResponse @JsonCreator constructor(
    @JsonProperty("at")
    val at: String,
    @JsonProperty("reason")
    val reason: String
)
