package io.ralraro.openapi.commands2

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.example.fix.ExampleTransformer
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin

@Command(
    name = "transform",
    mixinStandardHelpOptions = true,
    description = ["Transform existing examples"]
)
/**
 * The options default to a fresh instance so the command can be built with no arguments. The
 * transformer is created on first use, after the options are parsed.
 */
class TransformCommand(@field:Mixin private val options: TransformOptions = TransformOptions()) : Callable<Unit> {
    private val config = loadRalraroConfigIfAvailableElseDefault()
    private val transformer by lazy {
        ExampleTransformer(
            exampleModule = ExampleModule(config),
            lenient = options.lenient
        )
    }

    fun run() {
        RalraroOpenAPICommand.configureLogger(options.debug)

        // Only-mandatory-keys is the single transformation offered. Without that flag nothing is
        // changed, a hint is logged, and the command still returns normally.
        if (options.onlyMandatoryKeys) {
            transformer.transform(options.specFile, options.overlayFile, options.examplesDir)
        } else {
            logger.log("Please choose one of the transformations from the available command-line parameters.")
        }
    }

    override fun call() {
        run()
    }
}
