package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** Names a queued task or a running server by its event id. */
@Serializable
data class TaskRequest(val id: String)
