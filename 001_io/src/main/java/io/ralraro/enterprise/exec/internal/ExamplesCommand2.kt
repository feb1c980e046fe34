/*
 * Declares the `examples` command, which does no work itself and only groups the five subcommands
 * listed in its annotation. When picocli runs it without a subcommand, it logs a hint pointing to
 * `--help` and exits with 0.
 */
package io.ralraro.enterprise.exec.internal

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import io.ralraro.openapi.commands2.DictionaryCommand
import io.ralraro.openapi.commands2.ExportCommand
import io.ralraro.openapi.commands2.FixCommand
import io.ralraro.openapi.commands2.GenerateCommand
import io.ralraro.openapi.commands2.SwaggerValidateOpenApiCommand
import picocli.CommandLine
import java.util.concurrent.Callable

@Category("OpenAPI")
@CommandLine.Command(
    name = "examples",
    subcommands = [GenerateCommand::class, SwaggerValidateOpenApiCommand::class, FixCommand::class, ExportCommand::class, DictionaryCommand::class],
    mixinStandardHelpOptions = true,
    description = ["Export inline examples, validate examples and generate dictionary"]
)
class ExamplesCommand2 : Callable<Int> {
    /**
     * Under picocli's default execution only the last named command runs, so this body runs just
     * for a bare `examples` call; returning 0 counts that call as success.
     */
    override fun call(): Int {
        logger.log("Please use one of the subcommands. Use --help to view the list of available subcommands.")
        return 0
    }
}
