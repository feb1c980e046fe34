package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Runs the workflows of the Arazzo file at path; servers maps a source description name to the
 * base URL its steps are sent to.
 */
@Serializable
data class WorkflowTestRequest(
    val path: String,
    val servers: Map<String, String> = emptyMap()
)
