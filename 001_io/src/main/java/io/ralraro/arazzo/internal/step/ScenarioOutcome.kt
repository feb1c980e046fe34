/*
 * Holds either one scenario, or lists of scenarios split into success and failure.
 */
package io.ralraro.arazzo.internal.step

sealed interface ScenarioOutcome<out T> {
    data class Single<T>(val scenario: T) : ScenarioOutcome<T>
    data class ByOutcome<T>(
        val success: List<T>,
        val failure: List<T>,
    ) : ScenarioOutcome<T>
}
