/*
 * Serializable id and name pair that ExampleRenameRequest uses to pick out the example to rename.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExampleRenameTarget(
    val id: String,
    val name: String,
)
