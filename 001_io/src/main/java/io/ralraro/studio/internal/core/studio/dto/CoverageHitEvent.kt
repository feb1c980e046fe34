/*
 * Serializable event reporting an integer coverage figure for one named group.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class CoverageHitEvent(val type: String = "CoverageHitEvent", val group: String, val coverage: Int)
