/*
 * Serializable payload naming the spec file, the targeted example, and the new name to apply.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExampleRenameRequest(
    val specFile: String,
    val example: ExampleRenameTarget,
    val newName: String,
)
