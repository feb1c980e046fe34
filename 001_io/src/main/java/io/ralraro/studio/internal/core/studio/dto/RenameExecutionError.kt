/*
 * Serializable record that pairs a path with an error message.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class RenameExecutionError(
    val path: String,
    val message: String,
)
