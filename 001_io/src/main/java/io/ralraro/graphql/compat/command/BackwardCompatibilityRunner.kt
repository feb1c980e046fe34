/*
 * Exposes the GraphQL backward compatibility command through BackwardCompatibilityCheck. It either
 * wraps the command in a picocli CommandLine with default options, or runs it directly with the
 * given options and maps the integer result to an ExitCode.
 */
package io.ralraro.graphql.compat.command

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.enterprise.runtime.BackwardCompatibilityCheck
import io.ralraro.enterprise.runtime.ExitCode
import picocli.CommandLine

class BackwardCompatibilityRunner : BackwardCompatibilityCheck, ExportReference {
    override fun commandLine(): CommandLine {
        return CommandLine(createCommand())
    }

    private fun createCommand(
        options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()
    ): BackwardCompatibilityCheckCommand {
        return BackwardCompatibilityCheckCommand(options)
    }

    override fun execute(options: BackwardCompatibilityCheckOptions): ExitCode {
        // call() bypasses picocli argument parsing, so the command sees only the options object
        // passed in.
        val exitCode = createCommand(options).call()
        return ExitCode.LOOKUP.fromCode(exitCode)
    }
}
