/*
 * Top-level picocli command: run without a subcommand it does nothing and returns 0, and INHERIT
 * scope extends its attributes and options to subcommands.
 */
package io.ralraro.arazzo.internal.cli.commands

import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "ralraro-arazzo",
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Ralraro Arazzo command-line support"],
    scope = CommandLine.ScopeType.INHERIT,
)
class RootCommand : Callable<Int> {
    fun execute(): Int {
        return 0
    }

    override fun call(): Int {
        return execute()
    }
}
