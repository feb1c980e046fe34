/*
 * Validates an Arazzo specification by loading it with settings derived from the config and then
 * converting the loaded ActionGroup into a specification. Examples are not checked: single and
 * batch example validation report success, and no inline examples are returned.
 */
package io.ralraro.arazzo.internal.provider

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.Validator
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.toFailure
import java.io.File

internal class ArazzoSpecValidator : Validator<ActionGroup> {
    override val name: String = "Arazzo"

    override fun validateSpecification(
        specification: File,
        ralraroConfig: RalraroConfig,
    ): SpecValidationResult<ActionGroup> {
        // An error thrown while loading or while converting ends in FailedToLoad either way, so a
        // file that loads but cannot be converted is reported the same way as one that fails to
        // load.
        return runCatching {
            ArazzoSpecLoader.factory.loadValidated(
                file = specification,
                settings = ArazzoSettings.fromConfig(ralraroConfig, specification),
            )
        }.mapCatching { feature ->
            SpecValidationResult.ValidationResult(feature.toSpecification(), Result.Success())
        }.getOrElse { error ->
            SpecValidationResult.FailedToLoad(error.toFailure())
        }
    }

    // Examples are not checked for Arazzo specifications; every file is reported as valid
    override fun validateExample(
        feature: ActionGroup,
        file: File,
        ralraroConfig: RalraroConfig,
    ): ExampleValidationResult {
        return ExampleValidationResult.ValidationResult(file, Result.Success())
    }

    override fun validateExamples(
        feature: ActionGroup,
        files: List<File>,
        ralraroConfig: RalraroConfig,
    ): Result {
        // Batch checks pass for any list of files, including an empty one.
        return Result.Success()
    }

    override fun validateInlineExamples(
        specification: File,
        feature: ActionGroup,
        ralraroConfig: RalraroConfig,
    ): Map<String, ExampleValidationResult> {
        return emptyMap()
    }
}
