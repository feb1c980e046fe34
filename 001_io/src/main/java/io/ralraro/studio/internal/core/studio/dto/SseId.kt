package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** The id under which a started run sends its events on /sse. */
@Serializable
data class SseId(val id: String)
