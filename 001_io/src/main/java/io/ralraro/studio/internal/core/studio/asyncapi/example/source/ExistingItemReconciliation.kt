/*
 * Collects the node edits and resolved child candidates produced when an existing item is
 * reconciled.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit

internal data class ExistingItemReconciliation(
    val itemChanges: List<NodeEdit>,
    val childCandidates: List<ResolvedChild>,
) {
    companion object {
        /**
         * Shared value in which both lists are empty.
         */
        val EMPTY = ExistingItemReconciliation(emptyList(), emptyList())
    }
}
