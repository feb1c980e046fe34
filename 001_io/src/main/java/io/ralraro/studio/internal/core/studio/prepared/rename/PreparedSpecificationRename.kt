/*
 * Bundles a rename plan with its per-path document edits and physical mutations, and checks on
 * construction that the edits match the planned paths.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

import io.ralraro.studio.internal.core.studio.dto.SpecificationRenamePlan

data class PreparedSpecificationRename(
    val plan: SpecificationRenamePlan,
    val mutations: Map<String, DocumentEdit> = emptyMap(),
    val physicalMutations: List<PlannedPhysicalMutation> = emptyList(),
) {
    init {
        val planned = plan.fileUpdates.map { it.path }
        // Compared as sets, so update order is ignored, and an edit keyed by an unplanned path
        // fails as well.
        require(planned.toSet() == mutations.keys) {
            "Every planned file update must have exactly one mutation."
        }
    }
}
