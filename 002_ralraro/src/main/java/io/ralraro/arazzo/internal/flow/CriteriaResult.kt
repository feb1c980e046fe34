/*
 * Records one success criterion and whether it held, under the JSON names criteria and satisfied.
 */
package io.ralraro.arazzo.internal.flow

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.async.SuccessCriterion

data class CriteriaResult(
    @field:JsonProperty("criteria")
    val criteria: SuccessCriterion,
    @field:JsonProperty("satisfied")
    val satisfied: Boolean
)
