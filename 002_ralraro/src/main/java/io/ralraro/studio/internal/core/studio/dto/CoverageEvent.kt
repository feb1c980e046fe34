/*
 * Serializable event holding an integer coverage value, with a default type label.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class CoverageEvent(
    val type: String = "CoverageEvent",
    val coverage: Int
)
