/*
 * Holds a reference's use site and target, plus a list of pointers as reference context.
 */
package io.ralraro.studio.internal.core.studio.reference

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer

data class ResolvedReference(
    val useSite: DocumentPointer,
    val target: DocumentPointer,
    val referenceContext: List<DocumentPointer>,
)
