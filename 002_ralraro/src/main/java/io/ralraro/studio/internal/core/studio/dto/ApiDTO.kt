/*
 * Serializable description of one API endpoint; the request content type may be null.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiDTO(
    val method: String,
    val path: String,
    val staus: Int,
    val requestContentType: String?
)
