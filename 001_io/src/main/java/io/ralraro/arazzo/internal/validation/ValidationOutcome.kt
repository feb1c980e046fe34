/*
 * Carries a validation Result, together with the input contexts needed to continue on Success, or
 * on its own on Failure.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.execution.InputContexts
import io.ralraro.core.Result

sealed interface ValidationOutcome {
    val validationResult: Result

    data class Success(
        val inputsHandler: InputContexts,
        override val validationResult: Result,
    ) : ValidationOutcome

    data class Failure(
        override val validationResult: Result,
    ) : ValidationOutcome
}
