/*
 * Pairs an operation exchange with the failures found in each message direction.
 */
package io.ralraro.async.example

import io.ralraro.async.internal.execution.operation.OperationExchange

data class CandidateValidation(
    val operationExchange: OperationExchange,
    val directionalFailures: List<DirectionalFailure>,
)
