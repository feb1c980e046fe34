/*
 * Outcome of a criterion step: either a value or a failure, and both can carry diagnostics.
 */
package io.ralraro.arazzo.internal.criterion

sealed interface CriterionResult<out T> {
    data class Success<T>(
        val value: T,
        val diagnostics: List<CriterionExpressionDiagnostic> = emptyList(),
    ) : CriterionResult<T>

    /**
     * Typed with Nothing, so with covariant T one Failure fits any CriterionResult.
     */
    data class Failure(
        val diagnostics: List<CriterionExpressionDiagnostic>,
    ) : CriterionResult<Nothing>
}
