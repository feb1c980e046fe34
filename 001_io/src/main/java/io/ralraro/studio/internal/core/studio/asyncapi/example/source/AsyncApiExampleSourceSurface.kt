/*
 * Looks up named examples in a message's examples sequence. Each sequence item is resolved through
 * the session's buildPlan with the message's reference context, and then the scalar under its
 * "name" mapping entry is read. collectExampleNames gathers the distinct names under the insertion
 * target's key, and findMatches returns a contributor for each item whose name equals a given
 * string. Per-item results are merged with combine. A missing examples pointer gives an empty
 * success.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.MutationRange
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.combine
import io.ralraro.studio.internal.core.studio.document.edit.flatMap
import io.ralraro.studio.internal.core.studio.document.edit.map
import io.ralraro.studio.internal.core.studio.reference.ResolvedDocumentNode
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession

/**
 * By default the insertion target is built from the examples pointer, the message node and the key
 * "examples", so the names are keyed to that target.
 */
data class AsyncApiExampleSourceSurface(
    val examples: DocumentPointer?,
    val message: ResolvedDocumentNode,
    val insertionTarget: AsyncApiInsertionTarget = AsyncApiInsertionTarget(examples, message.node, "examples")
) {
    fun collectExampleNames(session: WorkspaceSession): EditResult<Map<ExampleKey, Set<String>>> {
        // With no examples pointer there is no sequence to read, so this returns an empty success
        // rather than a failure.
        val pointer = examples ?: return EditResult.Success(emptyMap())
        // Items with no name entry yield null and are dropped by filterNotNull, and the set merges
        // duplicates. For example, items named "a", "a" and one unnamed item give {target: {"a"}}.
        return when (val ranges = pointer.document.sequenceItems(pointer)) {
            is EditResult.Success -> ranges.value
                .map { range ->
                    session.buildPlan(range.start, message.referenceContext).flatMap { node ->
                        node.node.document.findMappingEntry(node.node, "name").flatMap { namePointer ->
                            namePointer?.let(node.node.document::scalarValue) ?: EditResult.Success(null)
                        }
                    }
                }
                .combine()
                .map { names -> mapOf(insertionTarget.target to names.filterNotNull().toSet()) }
            is EditResult.Failure -> ranges
        }
    }

    /**
     * Duplicate names produce one contributor per matching item, not just the first.
     */
    fun findMatches(session: WorkspaceSession, name: String): EditResult<List<AsyncApiNamedExampleContributor>> {
        val pointer = examples ?: return EditResult.Success(emptyList())
        return when (val ranges = pointer.document.sequenceItems(pointer)) {
            is EditResult.Success -> ranges.value.map { range -> findMatch(session, range, name) }
                .combine()
                .map { matches -> matches.filterNotNull() }
            is EditResult.Failure -> ranges
        }
    }

    /**
     * Yields null when the item has no name entry or its name differs, so findMatches can filter
     * it out. A match keeps the item range, the resolved node and the name pointer.
     */
    private fun findMatch(
        session: WorkspaceSession,
        range: MutationRange,
        name: String
    ): EditResult<AsyncApiNamedExampleContributor?> =
        session.buildPlan(range.start, message.referenceContext).flatMap { node ->
            node.node.document.findMappingEntry(node.node, "name").flatMap { namePointer ->
                val pointer = namePointer ?: return@flatMap EditResult.Success(null)
                // This is exact, case-sensitive string equality, so "Foo" does not match "foo".
                node.node.document.scalarValue(pointer).flatMap { value ->
                    if (value != name) {
                        EditResult.Success(null)
                    } else {
                        EditResult.Success(
                            AsyncApiNamedExampleContributor(
                                item = range,
                                example = node,
                                name = pointer
                            )
                        )
                    }
                }
            }
        }
}
