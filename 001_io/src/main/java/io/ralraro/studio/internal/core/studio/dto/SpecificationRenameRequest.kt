/*
 * Kotlinx-serializable pair of a source path and its new file name.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpecificationRenameRequest(
    val sourcePath: String,
    val newFileName: String
)
