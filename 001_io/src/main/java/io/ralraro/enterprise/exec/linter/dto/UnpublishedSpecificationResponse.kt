/*
 * Jackson-mapped status of one specification: its id, state, attempt count and latest failure, if
 * any.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A null lastFailure omits the key, so clients see no lastFailure field rather than a JSON null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class UnpublishedSpecificationResponse @JsonCreator constructor(
    @JsonProperty("specId")
    val specId: String,
    @JsonProperty("state")
    val state: String,
    @JsonProperty("attempts")
    val attempts: Int,
    @JsonProperty("lastFailure")
    val lastFailure: SafeStatusFailureResponse?
)
