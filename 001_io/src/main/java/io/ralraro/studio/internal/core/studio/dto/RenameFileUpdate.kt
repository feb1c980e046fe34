/*
 * Serializable record of one file that a rename touches, with its reason and planned content
 * changes.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * displayPath falls back to path when it is omitted.
 */
@Serializable
data class RenameFileUpdate(
    val path: String,
    val reason: RenameReason,
    val displayPath: String = path,
    val changes: List<PlannedContentChange> = emptyList(),
)
