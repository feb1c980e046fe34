/*
 * Pairs a source value with the planned document mutations, and optional physical mutations,
 * resolved for it.
 */
package io.ralraro.studio.internal.core.studio.reference

import io.ralraro.studio.internal.core.studio.document.edit.PlannedDocumentMutation
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation

class ResolvedReferences(
    val source: Any,
    val entries: List<PlannedDocumentMutation>,
    val extras: List<PlannedPhysicalMutation> = emptyList(),
)
