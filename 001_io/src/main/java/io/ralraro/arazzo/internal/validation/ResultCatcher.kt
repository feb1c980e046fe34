/*
 * Runs a block that returns a Result and turns any Exception it throws into a failure Result
 * instead of letting it propagate.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure

private fun catchFailures(block: () -> Result): Result {
    return try {
        block()
    } catch (error: Exception){
        error.toFailure()
    }
}

internal fun runSafely(function: () -> Result): Result = catchFailures(block = function)
