package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.core.Result

/**
 * Each check reports on one aspect of the step against the given context. Only resolveNext returns
 * a new context instead of a Result.
 */
internal interface StepValidator {
    val step: ArazzoStep

    fun checkStepOutputs(context: ValidationContext2): Result

    fun checkCriteria(context: ValidationContext2): Result

    fun checkPayload(context: ValidationContext2): Result

    fun checkParameters(context: ValidationContext2): Result

    fun checkSuccess(context: ValidationContext2): Result

    fun checkFailure(context: ValidationContext2): Result

    fun checkNext(context: ValidationContext2): Result

    fun resolveNext(context: ValidationContext2): ValidationContext2
}
