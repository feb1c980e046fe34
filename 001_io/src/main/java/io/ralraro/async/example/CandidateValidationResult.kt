/*
 * Joins a validation candidate with the outcome of checking its operation exchange, and exposes
 * any failure.
 */
package io.ralraro.async.example

import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.ReturnValue

data class CandidateValidationResult(
    val candidate: CandidateValidation,
    val outcome: ReturnValue<OperationExchange>,
) {
    /**
     * Null when the outcome is not a HasFailure; otherwise that outcome's failure.
     */
    val failure: Result.Failure?
        get() = (outcome as? HasFailure<*>)?.failure
}
