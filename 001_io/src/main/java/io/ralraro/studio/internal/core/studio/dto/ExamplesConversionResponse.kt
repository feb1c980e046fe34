/*
 * Serializable result holding the converted example IDs, a string-to-string map of failed examples
 * and a converted count.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExamplesConversionResponse(
    val convertedExampleIds: List<String>,
    val failedExamples: Map<String, String>,
    val totalConverted: Int
)
