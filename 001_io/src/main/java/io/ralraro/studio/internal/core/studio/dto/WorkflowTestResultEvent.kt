package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** The result of one step of an Arazzo workflow test run, and whether the step is covered. */
@Serializable
data class WorkflowTestResultEvent(
    val type: String = "WorkflowTestResultEvent",
    val workflow: String,
    val step: String,
    val coverage: String,
    val status: String,
)
