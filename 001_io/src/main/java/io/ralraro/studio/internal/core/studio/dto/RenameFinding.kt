/*
 * Serializable rename finding that pairs a message with its code and severity.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class RenameFinding(
    val message: String,
    val code: RenameFindingCode,
    val severity: RenameFindingSeverity,
)
