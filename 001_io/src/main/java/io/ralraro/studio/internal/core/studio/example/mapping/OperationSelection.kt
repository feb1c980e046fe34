/*
 * Bundles the resolved path item, operation, optional request content and response selection for
 * one named stub.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.reference.ResolvedDocumentNode

internal data class OperationSelection(
    val pathItem: ResolvedDocumentNode,
    val operation: ResolvedDocumentNode,
    val requestBody: ContentSelection?,
    val response: OpenApiResponseSelection,
)
