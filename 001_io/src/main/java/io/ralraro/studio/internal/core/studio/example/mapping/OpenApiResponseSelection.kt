/*
 * Holds a chosen response status with its resolved response node and an optional content
 * selection.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.reference.ResolvedDocumentNode

internal data class OpenApiResponseSelection(
    val status: String,
    val response: ResolvedDocumentNode,
    val responseContent: ContentSelection?,
)
