/*
 * Declares the checks a step validator runs against a shared ValidationContext. Each validate
 * method returns a Result, while storeOutputs returns the context to carry forward.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.core.Result

interface StepValidation {
    val context: ArazzoStep

    fun validateParameters(validationContext: ValidationContext): Result
    fun validateStatusCode(validationContext: ValidationContext): Result
    fun validateRequestBody(validationContext: ValidationContext): Result
    fun validateSuccessCriteria(validationContext: ValidationContext): Result
    fun validateOnSuccess(validationContext: ValidationContext): Result
    fun validateOnFailure(validationContext: ValidationContext): Result
    fun validateOutputs(validationContext: ValidationContext): Result
    fun storeOutputs(validationContext: ValidationContext): ValidationContext
}
