/*
 * Serializable event pairing an integer coverage value with a group name, type defaulted.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class CoverageHitEvent(
    val type: String = "CoverageHitEvent",
    val group: String,
    val coverage: Int
)
