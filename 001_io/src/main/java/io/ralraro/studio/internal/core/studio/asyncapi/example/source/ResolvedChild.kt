/*
 * Records a role candidate with its part selector, its final owning node, an optional effective
 * node and the example key it targets.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer

internal data class ResolvedChild(
    val candidate: RoleCandidate,
    val key: PartSelector,
    val finalOwner: DocumentPointer,
    val effectiveNode: DocumentPointer?,
    val effectiveTarget: ExampleKey,
)
