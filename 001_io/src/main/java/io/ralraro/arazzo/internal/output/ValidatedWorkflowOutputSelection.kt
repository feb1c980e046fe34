/*
 * Holds one selection that passed validation, with its normalized key path and per-segment pointer
 * records.
 */
package io.ralraro.arazzo.internal.output

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.dto.WorkflowOutputSelection

data class ValidatedWorkflowOutputSelection(
    val keyPath: String,
    val pathSegments: List<PointerSegment>,
    val selection: WorkflowOutputSelection,
)
