/*
 * Holds a serializable rename plan: the source path, an executable flag, an optional task id and
 * destination, and lists of findings, file updates and path changes.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input; the lists then decode as empty and
 * the nullable fields as null.
 */
@Serializable
data class SpecificationRenamePlan(
    val sourcePath: String,
    val executable: Boolean,
    val taskId: String? = null,
    val destinationPath: String? = null,
    val findings: List<RenameFinding> = emptyList(),
    val fileUpdates: List<RenameFileUpdate> = emptyList(),
    val pathChanges: List<RenamePathChange> = emptyList(),
)
