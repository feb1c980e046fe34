/*
 * Pairs a document node with the list of pointers kept as its reference context.
 */
package io.ralraro.studio.internal.core.studio.reference

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer

data class ResolvedDocumentNode(
    val node: DocumentPointer,
    val referenceContext: List<DocumentPointer>,
)
