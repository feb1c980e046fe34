/*
 * Serializable response carrying the affected documents as a list of strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpecificationDependenciesResponse(
    val affectedDocuments: List<String>,
)
