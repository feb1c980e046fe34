/*
 * Serializable export request whose provides and consumes lists default to empty and whose
 * upgradeToLatest flag defaults to false when omitted.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExportRalraroRequest(
    val provides: List<ProvidedSpec> = emptyList(),
    val consumes: List<ConsumedSpec> = emptyList(),
    val upgradeToLatest: Boolean = false
)
