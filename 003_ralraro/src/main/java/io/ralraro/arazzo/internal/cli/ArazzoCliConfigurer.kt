/*
 * Supplies fresh instances of five command classes plus every reporter subcommand for
 * registration, and leaves command-line configuration entirely to the inherited default.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.reporter.commands.ReporterSubcommands
import picocli.CommandLine

object ArazzoCliConfigurer : CliConfigurer {
    override fun subcommands(): Array<Any> {
        return arrayOf<Any>(
            TestCommand(),
            GenerateCommand(),
            GenerateExamplesCommand(),
            ValidateCommand(),
            MockCommand(),
            *ReporterSubcommands.subcommands()
        )
    }

    override fun configure(cmdLine: CommandLine) {
        super.configure(cmdLine)
    }
}
