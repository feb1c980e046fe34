/*
 * Compares a step result or chosen flow action with an expected PASS, FAIL or SKIP, returning
 * Success on a match and Failure otherwise.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.core.Result

enum class Expectation2 {
    PASS,
    FAIL,
    SKIP;

    fun check(result: Result, message: String?): Result {
        if (this == PASS && result.isSuccess()) return result
        // SKIP matches only a partial failure, not a full failure or a success.
        if (this == SKIP && (result is Result.Failure && result.isPartial())) return Result.Success()
        if (this == FAIL && result is Result.Failure) return Result.Success()
        return Result.Failure(message ?: "Expected it to ${this}")
    }

    fun checkOutcome(flowAction: FlowAction?, message: String?): Result {
        // PASS needs some flow action, while SKIP and FAIL both match only when none was chosen.
        if (this == PASS && flowAction != null) return Result.Success()
        if (this == SKIP && flowAction == null) return Result.Success()
        if (this == FAIL && flowAction == null) return Result.Success()
        return Result.Failure(message ?: "Expected it to ${this}")
    }
}
