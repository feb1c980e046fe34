/*
 * Picocli parent command that groups the example subcommands. Run without a subcommand, it only
 * logs a pointer to --help and exits with 1.
 */
package io.ralraro.async.internal.commands.examples

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import java.util.concurrent.Callable
import picocli.CommandLine

/**
 * Listing ValidateCommand under subcommands makes it reachable as 'examples validate'.
 */
@CommandLine.Command(
    name = "examples",
    subcommands = [ValidateCommand::class],
    mixinStandardHelpOptions = true,
    description = ["Async examples command"]
)
@Category(AsyncConstants.CATEGORY)
class ExamplesCommand : Callable<Int> {
    /**
     * Runs only when no subcommand is given, and always returns 1.
     */
    fun execute(): Int {
        logger.log("Invalid arguments provided. Please refer to --help for more info.")

        return 1
    }

    override fun call(): Int {
        return execute()
    }
}
