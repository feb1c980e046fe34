/*
 * Checks an actual result or flow action against an expected outcome and returns a success when
 * they match.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.core.Result

enum class ExpectedOutcome {
    PASS, FAIL, SKIP;

    fun evaluate(result: Result, message: String?): Result {
        val outcome = when {
            this == PASS && result.isSuccess() -> result
            // SKIP matches only a partial Failure. On a mismatch with a null message, the Failure
            // reads, for example, "Expected it to FAIL".
            this == SKIP && result is Result.Failure && result.isPartial() -> Result.Success()
            this == FAIL && result is Result.Failure -> Result.Success()
            else -> Result.Failure(message ?: "Expected it to $this")
        }
        return outcome
    }

    fun evaluate(action: FlowAction?, message: String?): Result {
        val outcome = when {
            // A non-null action counts as a pass, while a null action satisfies both SKIP and
            // FAIL.
            this == PASS && action != null -> Result.Success()
            this == SKIP && action == null -> Result.Success()
            this == FAIL && action == null -> Result.Success()
            else -> Result.Failure(message ?: "Expected it to $this")
        }
        return outcome
    }
}
