/*
 * Serializable payload that names one response example by spec file, method, path, status code and
 * example id.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so their keys may be left out when decoding.
 */
@Serializable
data class OpenApiExamplesFixRequest(
    val specFile: String,
    val method: String,
    val path: String,
    val responseStatusCode: Int,
    val reqContentType: String? = null,
    val resContentType: String? = null,
    val exampleId: String,
    val exampleContent: String? = null,
)
