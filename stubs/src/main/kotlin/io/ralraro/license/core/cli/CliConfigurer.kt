// Stand-in for the missing shared library: io.ralraro.license.core.cli.CliConfigurer (written from its callers).
package io.ralraro.license.core.cli

import picocli.AutoComplete
import picocli.CommandLine

/** Supplies the subcommands of a command line; entries are command objects or CommandLine instances. */
interface CliConfigurer {
    fun subcommands(): Array<Any>

    fun configure(cmdLine: CommandLine) {
        subcommands().forEach { cmdLine.addSubcommand(it) }
        if (!cmdLine.subcommands.containsKey("generate-completion")) {
            cmdLine.addSubcommand("generate-completion", AutoComplete.GenerateCompletion())
        }
    }
}
