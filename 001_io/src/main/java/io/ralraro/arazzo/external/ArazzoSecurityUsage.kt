/*
 * Immutable record of one security usage for a named source description; optional fields default
 * to null, false, or an empty per-grant-type URL map.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.auth.GrantType

data class ArazzoSecurityUsage(
    val description: String,
    val tokenUrl: String? = null,
    val apiKeyName: String? = null,
    val sourceDescriptionName: String,
    val apiKeyLocation: String? = null,
    val openIdConnectUrl: String? = null,
    val openIdConnect: Boolean = false,
    val tokenUrls: Map<GrantType, String?> = emptyMap()
)
