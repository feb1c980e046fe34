/*
 * Contract for validating one ArazzoStep: each check inspects one aspect of the step against a
 * ValidationContext and returns a Result, while resolveNext produces a new ValidationContext.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.core.Result

internal interface StepValidator {
    val step: ArazzoStep

    fun checkStepOutputs(context: ValidationContext): Result

    fun checkCriteria(context: ValidationContext): Result

    fun checkPayload(context: ValidationContext): Result

    fun checkParameters(context: ValidationContext): Result

    fun checkSuccess(context: ValidationContext): Result

    fun checkFailure(context: ValidationContext): Result

    fun checkNext(context: ValidationContext): Result

    fun resolveNext(context: ValidationContext): ValidationContext
}
