package io.ralraro.arazzo.internal.cli.commands

import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.reporter.commands.ReporterSubcommands

/**
 * [CliConfigurer] exposing every Arazzo subcommand, followed by the shared
 * reporter subcommands.
 */
object ArazzoCliConfigurer : CliConfigurer {
    /**
     * A fresh command instance is made on every call; the shared reporter subcommands come last.
     */
    override fun subcommands(): Array<Any> = arrayOf(
        ArazzoTestCommand(),
        GenerateCommand(),
        ExamplesCommand(),
        ArazzoValidateCommand(),
        MockCommand(),
        *ReporterSubcommands.subcommands(),
    )
}
