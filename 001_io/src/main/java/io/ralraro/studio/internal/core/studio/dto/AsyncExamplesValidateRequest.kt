/*
 * Serializable request pairing a spec file with an example identifier, both required.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesValidateRequest(
    val specFile: String,
    val exampleId: String,
)
