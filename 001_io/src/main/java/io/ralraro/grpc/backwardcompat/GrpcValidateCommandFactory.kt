/*
 * Wraps a ValidateCommand, wired with the gRPC validator and compatibility checker, in picocli
 * command lines. validate runs that command synchronously and turns picocli's integer exit status
 * back into an ExitCode.
 */
package io.ralraro.grpc.backwardcompat

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.runtime.ExampleValidator
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import picocli.CommandLine

class GrpcValidateCommandFactory : ExampleValidator, GrpcCommandSupport {
    override fun createCommandLine(): CommandLine {
        return CommandLine(createValidateCommand())
    }

    override fun validate(options: ValidateCommandOptions, duplicateExampleDetectionCheck: Strictness): ExitCode {
        val exitCode = CommandLine(createValidateCommand(options)).execute()
        return ExitCode.fromCode(exitCode)
    }

    /**
     * Each call builds fresh validator and checker instances. The default argument gives
     * createCommandLine an options object with default values, while validate passes its caller's
     * options.
     */
    private fun createValidateCommand(options: ValidateCommandOptions = ValidateCommandOptions()): ValidateCommand {
        return ValidateCommand(
            validator = GrpcValidator(),
            compatibilityChecker = GrpcSpecCompatibilityChecker(),
            options = options
        )
    }
}
