/*
 * Runs example validation for the runtime while a CompetingExamplesListener is attached to the
 * after-loading-static-examples hook. The listener's strictness comes from the caller. commandLine
 * only wraps a default ValidateCommand, whereas validate registers the listener before running and
 * removes it afterwards.
 */
package io.ralraro.openapi.commands

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.enterprise.runtime.ExampleValidator
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import io.ralraro.openapi.competing.CompetingExamplesListener
import picocli.CommandLine

class ValidateCommandProvider : ExampleValidator, ApiOperation {

    override fun commandLine(): CommandLine =
        CommandLine(createValidateCommand())

    override fun validate(options: ValidateCommandOptions, duplicateExampleDetectionCheck: Strictness): ExitCode =
        runWithStaticExampleHook(duplicateExampleDetectionCheck) {
            executeValidate(options)
        }

    private fun createValidateCommand(options: ValidateCommandOptions = ValidateCommandOptions()): ValidateCommand =
        ValidateCommand(options = options)

    /**
     * The listener is registered on a shared hook only for the duration of the block. The finally
     * clause removes it even when the block throws, so listeners do not pile up across validate
     * calls.
     */
    private fun <T> runWithStaticExampleHook(strictness: Strictness, block: () -> T): T {
        val listener = CompetingExamplesListener(strictness.isStrict())
        LifecycleHooks.afterLoadingStaticExamples.register(listener)
        try {
            return block()
        } finally {
            LifecycleHooks.afterLoadingStaticExamples.remove(listener)
        }
    }

    /**
     * Executes with no arguments, so all settings come from the options object.
     */
    private fun executeValidate(options: ValidateCommandOptions): ExitCode = ExitCode.LOOKUP.fromCode(
        CommandLine(createValidateCommand(options)).execute()
    )
}
