/*
 * Pairs a Criteria with whether it was satisfied, serialized by Jackson under the keys criteria
 * and satisfied.
 */
package io.ralraro.arazzo.internal.runner

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.async.Criteria

data class CriteriaResult(
    @JsonProperty("criteria")
    val criteria: Criteria,
    @JsonProperty("satisfied")
    val satisfied: Boolean,
)
