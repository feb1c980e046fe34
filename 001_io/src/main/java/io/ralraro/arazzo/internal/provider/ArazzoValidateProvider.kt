/*
 * Connects the generic validate command to Arazzo by pairing ArazzoSpecValidator with
 * ArazzoSpecCompatibilityChecker. The command property uses default options, while runValidation
 * builds a fresh command from the caller's options.
 */
package io.ralraro.arazzo.internal.provider

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.runtime.ExampleValidator
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import picocli.CommandLine

class ArazzoValidateProvider : ArazzoProvider, ExampleValidator {
    override val command: CommandLine
        get() = CommandLine(createValidateCommand())

    override fun runValidation(options: ValidateCommandOptions, duplicateExampleDetectionCheck: Strictness): ExitCode {
        val commandLine = CommandLine(createValidateCommand(options))
        // Runs with no arguments, so every setting comes from the options object; the picocli
        // result is mapped to an ExitCode.
        return ExitCode.fromCode(commandLine.execute())
    }

    private fun createValidateCommand(options: ValidateCommandOptions = ValidateCommandOptions()): ValidateCommand {
        return ValidateCommand(
            validator = ArazzoSpecValidator(),
            compatibilityChecker = ArazzoSpecCompatibilityChecker(),
            options = options
        )
    }
}
