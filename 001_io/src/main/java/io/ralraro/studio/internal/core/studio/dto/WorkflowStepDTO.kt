/*
 * Serializable record of three string fields: step, workflow and specification type.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The specificationType property is written and read under the key "_specificationType".
 */
@Serializable
data class WorkflowStepDTO(
    val step: String,
    val workflow: String,
    @SerialName("_specificationType")
    val specificationType: String,
)
