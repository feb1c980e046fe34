/*
 * Contract for validating one Arazzo step. Each check takes the current ValidationContext and
 * returns a Result, while storeOutputs instead returns a context holding the step's outputs.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.core.Result

interface StepValidator {
    val stepDefinition: ArazzoStep
    fun validateParameters(context: ValidationContext): Result
    fun validateSkipped(context: ValidationContext): Result
    fun validateRequestBody(context: ValidationContext): Result
    fun validateSuccessCriteria(context: ValidationContext): Result
    fun validateOnSuccess(context: ValidationContext): Result
    fun validateOnFailure(context: ValidationContext): Result
    fun storeOutputs(context: ValidationContext): ValidationContext
    fun validateOutputs(context: ValidationContext): Result
}
