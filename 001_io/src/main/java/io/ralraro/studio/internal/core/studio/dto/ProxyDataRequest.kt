package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Names one recorded proxy exchange: method, path, response status and both content types (null
 * matches only null).
 */
@Serializable
data class ProxyDataRequest(
    val method: String,
    val path: String,
    val response: Int,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
)
