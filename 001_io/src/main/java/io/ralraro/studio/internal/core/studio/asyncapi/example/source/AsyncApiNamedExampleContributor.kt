/*
 * Pairs a named example's item range with its resolved example node and the pointer of its name.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.MutationRange
import io.ralraro.studio.internal.core.studio.reference.ResolvedDocumentNode

data class AsyncApiNamedExampleContributor(
    val item: MutationRange,
    val example: ResolvedDocumentNode,
    val name: DocumentPointer,
) {
    /**
     * Keyed by the item range's start, whereas exampleTarget is keyed by the name pointer.
     */
    val itemTarget: ExampleKey
        get() = ExampleKey.fromNode(item.start)

    val exampleTarget: ExampleKey
        get() = ExampleKey.fromNode(name)
}
