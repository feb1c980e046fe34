/*
 * Serializable request pairing specFile with a list of exampleIds; both fields are required
 * because neither has a default.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesDeleteRequest(
    val specFile: String,
    val exampleIds: List<String>,
)
