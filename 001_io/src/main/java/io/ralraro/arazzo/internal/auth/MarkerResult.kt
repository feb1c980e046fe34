/*
 * Three outcomes of marker handling: none found, values keyed by StepParameter, or a failure
 * message.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.step.StepParameter

sealed interface MarkerResult {
    data object NoMarkers : MarkerResult
    data class MarkerSuccess(val values: Map<StepParameter, String>) : MarkerResult
    data class MarkerFailure(val message: String) : MarkerResult
}
