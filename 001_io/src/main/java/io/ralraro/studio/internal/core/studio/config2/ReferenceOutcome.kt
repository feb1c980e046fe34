/*
 * Planning result for one reference: unchanged, or new text with its recorded change.
 */
package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.studio.internal.core.studio.dto.PlannedContentChange

internal sealed interface ReferenceOutcome {
    data object Unchanged : ReferenceOutcome

    data class Replaced(
        val value: String,
        val change: PlannedContentChange
    ) : ReferenceOutcome
}
