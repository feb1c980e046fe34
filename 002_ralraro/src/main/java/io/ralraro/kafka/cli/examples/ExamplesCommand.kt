/*
 * Groups the example-related subcommands under examples. Picocli dispatches to validate, so only a
 * bare examples invocation reaches call(), which logs a hint and returns exit status 1.
 */
package io.ralraro.kafka.cli.examples

import io.ralraro.core.log.logger
import io.ralraro.kafka.cli.KafkaConstants
import io.ralraro.license.core.cli.Category

import java.util.concurrent.Callable

import picocli.CommandLine

@CommandLine.Command(
    name = "examples", subcommands = [ValidateExamplesCommand::class],
    mixinStandardHelpOptions = true, description = ["Async examples command"]
)
@Category(KafkaConstants.PROTOCOL_NAME)
class ExamplesCommand : Callable<Int> {
    override fun call(): Int {
        logger.log("Invalid arguments provided. Please refer to --help for more info.")
        return 1
    }
}
