/*
 * Wires the AsyncAPI validator and a compatibility checker into the shared validate command. That
 * command is either exposed as a picocli CommandLine or run once with caller options, and its
 * result becomes an ExitCode.
 */
package io.ralraro.async.internal.cli

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.runtime.ExampleValidator
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import picocli.CommandLine

/**
 * Runs the validate command with the AsyncAPI validator.
 */
internal class ValidateCommandRunner : CliCommandSource, ExampleValidator {
    /**
     * Uses default options, since picocli fills them from the parsed arguments.
     */
    override fun createCommandLine(): CommandLine = CommandLine(createValidateCommand())

    override fun validate(
        options: ValidateCommandOptions,
        duplicateExampleDetectionCheck: Strictness
    ): ExitCode = createValidateCommand(options).let { CommandLine(it).execute().let { code -> ExitCode.fromCode(code) } }

    /**
     * Each call creates a new validator and checker, so no state is shared between commands.
     */
    private fun createValidateCommand(options: ValidateCommandOptions = ValidateCommandOptions()): ValidateCommand {
        val validator = AsyncApiValidator()
        val checker = CompatibilityChecker()
        return ValidateCommand(validator, checker, options = options)
    }
}
