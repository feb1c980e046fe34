package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

// Data class for API requests
@Serializable
data class RequestData(
    val method: String,
    val path: String,
    val status: Int,
    val time: Long = System.currentTimeMillis(),
    val request: String = "",
    val response: String = ""
)
