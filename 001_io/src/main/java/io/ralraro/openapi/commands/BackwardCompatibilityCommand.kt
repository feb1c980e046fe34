/*
 * Adapts the picocli backward compatibility check to the runtime's BackwardCompatibilityCheck
 * interface. commandLine wraps a command built with default options. run builds a command from the
 * caller's options and maps its integer result through ExitCode.LOOKUP.
 */
package io.ralraro.openapi.commands

import application.backwardCompatibility.BackwardCompatibilityCheckCommandV2
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.enterprise.runtime.BackwardCompatibilityCheck
import io.ralraro.enterprise.runtime.ExitCode
import picocli.CommandLine

class BackwardCompatibilityCommand : BackwardCompatibilityCheck, ApiOperation {

    override fun commandLine(): CommandLine = CommandLine(createCommand())

    /**
     * Calls call() directly rather than picocli's execute, so no arguments are parsed and the
     * options must already be filled in.
     */
    override fun run(options: BackwardCompatibilityCheckOptions): ExitCode = ExitCode.LOOKUP.fromCode(
        createCommand(options).call(),
    )

    private fun createCommand(options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()): BackwardCompatibilityCheckCommandV2 =
        BackwardCompatibilityCheckCommandV2(options)
}
