/*
 * Serializable result of an example deletion: the deleted IDs, failures as a string-to-string map,
 * and a separate deleted count.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesDeleteResponse(
    val deletedExampleIds: List<String>,
    val failedExamples: Map<String, String>,
    val totalDeleted: Int
)
