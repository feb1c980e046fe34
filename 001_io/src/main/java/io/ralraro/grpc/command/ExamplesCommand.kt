/*
 * Declares the picocli "examples" command, which does no work itself; it groups the validate
 * subcommand, and its inherited scope passes its settings down to that subcommand.
 */
package io.ralraro.grpc.command

import picocli.CommandLine.Command
import picocli.CommandLine.ScopeType
import java.util.concurrent.Callable

@Command(
    name = "examples",
    subcommands = [ValidateCommand::class],
    mixinStandardHelpOptions = true,
    description = ["Ralraro gRPC Examples Command"],
    scope = ScopeType.INHERIT
)
class ExamplesCommand : Callable<Unit> {
    fun run() {
        // Only groups the subcommands; nothing to do here.
    }

    override fun call() {
        run()
    }
}
