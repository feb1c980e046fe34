/*
 * Collects the outcome of deleting examples: deleted ids, failure messages by id, inline
 * references and external handles by key.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.studio.internal.core.studio.examplerows.ExampleId
import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource

internal data class OpenApiDeleteExamplesState(
    val deletedExampleIds: Set<String> = emptySet(),
    val failedExamples: Map<String, String> = emptyMap(),
    val inlineReferences: List<ExampleId.Inline> = emptyList(),
    val externalHandles: Map<String, ExampleSource.ExternalSource> = emptyMap(),
) {
    /**
     * Merges field by field. Set union drops repeated ids. For a map key in both states, the value
     * from other wins. Inline references are concatenated, so one given twice appears twice.
     */
    operator fun plus(other: OpenApiDeleteExamplesState): OpenApiDeleteExamplesState {
        return OpenApiDeleteExamplesState(
            deletedExampleIds = deletedExampleIds + other.deletedExampleIds,
            failedExamples = failedExamples + other.failedExamples,
            inlineReferences = inlineReferences + other.inlineReferences,
            externalHandles = externalHandles + other.externalHandles,
        )
    }
}
