/*
 * Serializable usage payload: labels, which default to empty, plus per-feature consumption
 * records.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageDto(
    val labels: List<String> = emptyList(),
    val consumption: List<UsageRecord>
)
