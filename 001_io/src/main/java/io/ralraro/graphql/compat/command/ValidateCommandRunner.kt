/*
 * Connects the shared ValidateCommand to GraphQL by supplying GraphQLSpecValidator and
 * GraphQlCompatibilityChecker. It either exposes the command as a CommandLine with default
 * options, or runs it with the given options and maps the result to an ExitCode.
 */
package io.ralraro.graphql.compat.command

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.runtime.ExampleValidator
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import picocli.CommandLine

class ValidateCommandRunner : ExampleValidator, ExportReference {
    override fun commandLine(): CommandLine {
        return CommandLine(createValidateCommand())
    }

    override fun validate(
        options: ValidateCommandOptions,
        duplicateExampleDetectionCheck: Strictness,
    ): ExitCode {
        // execute() receives no arguments, so the command's settings come only from the options
        // handed to createValidateCommand.
        val exitCode =
            CommandLine(
                createValidateCommand(options = options),
            ).execute()

        return ExitCode.LOOKUP.fromCode(exitCode)
    }

    private fun createValidateCommand(
        options: ValidateCommandOptions = ValidateCommandOptions()
    ): ValidateCommand {
        return ValidateCommand(
            validator = GraphQLSpecValidator(),
            compatibilityChecker = GraphQlCompatibilityChecker(),
            options = options,
        )
    }
}
