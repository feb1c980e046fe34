package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Asks for examples of one operation response of specFile; bulkMode generates one per variant
 * instead of a single example. Fields defaulting to null may be omitted in JSON.
 */
@Serializable
data class OpenApiExamplesGenerateRequest(
    val specFile: String,
    val method: String,
    val path: String,
    val responseStatusCode: Int,
    val reqContentType: String? = null,
    val resContentType: String? = null,
    val bulkMode: Boolean = false,
)
