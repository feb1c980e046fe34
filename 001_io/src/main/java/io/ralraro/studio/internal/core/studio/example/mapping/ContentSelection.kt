package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.reference.ResolvedDocumentNode

/**
 * Keeps the chosen media type together with its resolved owner node.
 */
data class ContentSelection(
    val mediaType: String,
    val owner: ResolvedDocumentNode
)
