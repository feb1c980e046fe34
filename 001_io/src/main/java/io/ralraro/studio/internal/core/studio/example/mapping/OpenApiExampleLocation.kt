/*
 * Groups pointers to an example's owner and optional examples node with its field, placement and a
 * list of context pointers.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer

data class OpenApiExampleLocation(
    val owner: DocumentPointer,
    val examples: DocumentPointer?,
    val field: ExampleField,
    val placement: ExamplePlacement,
    val referenceContext: List<DocumentPointer>
)
