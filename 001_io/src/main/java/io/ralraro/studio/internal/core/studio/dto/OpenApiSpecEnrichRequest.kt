/*
 * Serializable request pairing a spec file string with an OpenApiDataRepresentation identifier.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiSpecEnrichRequest(
    val specFile: String,
    val identifier: DataRepresentation.OpenApiDataRepresentation
)
