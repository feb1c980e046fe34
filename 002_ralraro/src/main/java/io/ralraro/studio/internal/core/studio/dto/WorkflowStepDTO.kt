/*
 * Serializable pair naming a workflow and one of its steps.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowStepDTO(
    val workflow: String,
    val step: String
)
