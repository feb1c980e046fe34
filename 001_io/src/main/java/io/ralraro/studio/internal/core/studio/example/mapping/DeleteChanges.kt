package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit

/**
 * Holds the edits to apply together with the use-site pointers they remove.
 */
internal data class DeleteChanges(
    val changes: List<NodeEdit>,
    val removedUseSites: List<DocumentPointer>
)
