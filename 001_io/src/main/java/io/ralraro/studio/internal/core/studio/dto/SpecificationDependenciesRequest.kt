/*
 * Serializable request pairing an event kind with a path; isDirectory defaults to null.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpecificationDependenciesRequest(
    val eventKind: String,
    val path: String,
    val isDirectory: Boolean? = null,
)
