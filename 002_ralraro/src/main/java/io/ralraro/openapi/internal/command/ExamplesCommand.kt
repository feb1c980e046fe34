/*
 * Defines the parent `examples` picocli command. The listed subcommands do the actual work, and
 * the command is tagged with the shared OpenAPI category label.
 */
package io.ralraro.openapi.internal.command

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "examples",
    subcommands = [
        ValidateCommand::class,
        ExportCommand::class,
        CompareCommand::class,
        StartCommand::class,
        GenerateCommand::class,
        InfoCommand::class,
        FixCommand::class,
        ReportCommand::class
    ],
    mixinStandardHelpOptions = true,
    description = ["Generate, validate and bring up an interactive server for examples and much more"]
)
@Category(ApiConstants.openApiLabel)
class ExamplesCommand : Callable<Int> {
    /**
     * When run without a subcommand, it only prints a hint and still returns exit code 0, so a
     * bare call is not treated as an error.
     */
    override fun call(): Int {
        logger.log("Please use one of the subcommands. Use --help to view the list of available subcommands.")
        return 0
    }
}
