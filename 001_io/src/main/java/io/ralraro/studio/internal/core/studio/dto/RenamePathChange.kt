/*
 * Serializable record of one source-to-destination path change and why it is included.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class RenamePathChange(
    val kind: RenamePathKind,
    val reason: RenameReason,
    val sourcePath: String,
    val destinationPath: String,
    val displaySourcePath: String = sourcePath,
    val displayDestinationPath: String = destinationPath,
)
