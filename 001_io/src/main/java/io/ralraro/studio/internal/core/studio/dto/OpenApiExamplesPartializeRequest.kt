/*
 * Serializable request carrying a spec file name and one example identifier.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesPartializeRequest(
    val specFile: String,
    val exampleId: String
)
