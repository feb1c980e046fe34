/*
 * Result of rename validation: either a RenameContext ready for renaming, or the blocking findings
 * that prevent it.
 */
package io.ralraro.studio.internal.core.studio.rename.validation

import io.ralraro.studio.internal.core.studio.dto.RenameFinding
import io.ralraro.studio.internal.core.studio.prepared.rename.RenameContext

sealed interface ValidationResult {
    data class Valid(val context: RenameContext) : ValidationResult

    data class Invalid(val blockers: List<RenameFinding>) : ValidationResult
}
