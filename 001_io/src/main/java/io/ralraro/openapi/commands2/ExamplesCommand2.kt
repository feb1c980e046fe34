/*
 * Defines the parent examples command, which groups seven subcommands that picocli dispatches to
 * by name. Running the parent on its own only prints a hint.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import picocli.CommandLine.Command
import java.util.concurrent.Callable

@Command(
    name = "examples",
    subcommands = [
        SwaggerValidateOpenApiCommand::class,
        ExportCommand::class,
        DictionaryCommand::class,
        TransformCommand::class,
        GenerateCommand::class,
        FixCommand::class,
        ImportCommand::class
    ],
    mixinStandardHelpOptions = true,
    description = ["Generate, validate, import, fix, transform and export examples"],
)
@Category(OPENAPI_CATEGORY)
class ExamplesCommand2 : Callable<Int> {
    /**
     * Runs when no subcommand is named and returns 0, so a bare invocation is not treated as an
     * error.
     */
    override fun call(): Int {
        logger.log("Please use one of the subcommands. Use --help to view the list of available subcommands.")

        return 0
    }
}
