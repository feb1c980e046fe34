/*
 * Serializable event pairing a workflow id with an integer coverage value; the type field defaults
 * to the class name.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowCoverageEvent(val type: String = "WorkflowCoverageEvent", val workflowId: String, val coverage: Int)
