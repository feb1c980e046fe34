package io.ralraro.arazzo.internal.execution

import io.ralraro.core.Result

enum class Expectation {
    PASS, FAIL, SKIP;

    // Succeeds when the given result matches this expectation, otherwise fails with the message
    fun check(
        result: Result,
        message: String?,
    ): Result {
        return when {
            this == PASS && result.isSuccess() -> result
            // SKIP accepts only a partial failure. A success or a full failure falls through to
            // the failure branch.
            this == SKIP && result is Result.Failure && result.isPartial() -> Result.Success()
            this == FAIL && result is Result.Failure -> Result.Success()
            else -> Result.Failure(message ?: "Expected it to $this")
        }
    }

    // Succeeds when the presence or absence of a flow control matches this expectation
    fun check(
        flowControl: FlowControl?,
        message: String?,
    ): Result {
        return when {
            this == PASS && flowControl != null -> Result.Success()
            this == SKIP && flowControl == null -> Result.Success()
            // FAIL and SKIP both expect no flow control, so only PASS is met when one is present.
            this == FAIL && flowControl == null -> Result.Success()
            else -> Result.Failure(message ?: "Expected it to $this")
        }
    }
}
