/*
 * Pairs a failure result with optional labels for a report and a chip.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.core.Result

internal data class DiagnosticFailure(
    val failure: Result.Failure,
    val reportLabel: String? = null,
    val chipLabel: String? = null,
)
