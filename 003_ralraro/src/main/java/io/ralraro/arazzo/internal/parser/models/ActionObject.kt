/*
 * Shared shape of workflow actions, with optional target and criteria; actionType is excluded from
 * JSON.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonIgnore

interface ActionObject: HasExtensions {
    val name: String
    @get:JsonIgnore
    val actionType: ActionType
    val workflowId: String?
    val stepId: String?
    val criteria: List<CriterionObject>?
}
