/*
 * Holds a decision's JSON payload: six required fields give its name, its DecisionDataType, the
 * success, failure and parent step ids and its slot, and four optional fields follow.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.parser.models.CriterionObject

/**
 * The optional fields default to null, and criteria reuses the parser's CriterionObject, so its
 * JSON form follows that model.
 */
data class DecisionData(
    @JsonProperty("name") val name: String,
    @JsonProperty("type") val type: DecisionDataType,
    @JsonProperty("successId") val successId: String,
    @JsonProperty("failureId") val failureId: String,
    @JsonProperty("stepParent") val stepParent: String,
    @JsonProperty("slot") val slot: DecisionSlot,
    @JsonProperty("parent") val parent: String? = null,
    @JsonProperty("criteria") val criteria: List<CriterionObject>? = null,
    @JsonProperty("workflowId") val workflowId: String? = null,
    @JsonProperty("stepId") val stepId: String? = null
)
