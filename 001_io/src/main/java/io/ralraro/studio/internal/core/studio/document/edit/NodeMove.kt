/*
 * Holds a labelled pair of pointers; document always resolves through from, never through to.
 */
package io.ralraro.studio.internal.core.studio.document.edit

class NodeMove(
    val label: String,
    val from: DocumentPointer,
    val to: DocumentPointer,
) {
    val document: SourceDocument get() = from.document
}
