package io.ralraro.enterprise.runtime

import application.validate.ValidateCommandOptions

/**
 * A protocol plug-in of `validate`: it validates the examples of its specifications.
 */
interface ExampleValidator : CommandLineSource {
    fun describe(): String = protocolNameOf(this)

    fun validate(options: ValidateCommandOptions, duplicateExampleDetectionCheck: Strictness): ExitCode =
        runValidation(options, duplicateExampleDetectionCheck)

    fun runValidation(options: ValidateCommandOptions, duplicateExampleDetectionCheck: Strictness): ExitCode =
        throw UnsupportedOperationException("${javaClass.simpleName} does not validate examples")
}
