package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Names one step of one workflow whose stored test data is wanted.
 */
@Serializable
data class WorkflowTestDataRequest(
    val workflow: String,
    val step: String
)
