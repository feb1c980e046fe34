/*
 * Pairs one Criteria with a flag saying whether it was satisfied, serialized by Jackson under the
 * keys criteria and satisfied.
 */
package io.ralraro.arazzo.internal.execution

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.step.Criteria

data class CriteriaResult(
    @field:JsonProperty("criteria")
    val criteria: Criteria,
    @field:JsonProperty("satisfied")
    val satisfied: Boolean
)
