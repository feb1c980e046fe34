/*
 * Imports external examples into a new contract file, as the picocli `import` subcommand. It
 * builds an example module and a validation module from the config and `--lenient`, hands them to
 * `ExamplesImporter`, and converts the outcome into a process exit code.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.examples.ExamplesImporter
import java.io.File
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "import",
    mixinStandardHelpOptions = true,
    description = ["Import the external examples into a new contract file"]
)
class ImportCommand : Callable<Int> {
    @Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    private lateinit var specFile: File

    @Option(
        names = ["--examples-dir", "--examples"],
        required = false,
        description = ["Examples directory"]
    )
    private var examplesDir: File? = null

    @Option(names = ["--debug"], description = ["Debug logs"])
    private var debug = false

    @Option(
        names = ["--lenient"],
        required = false,
        description = ["Parse the OpenAPI Specification with leniency"]
    )
    var lenient = false

    /**
     * Loaded eagerly when the command object is constructed, before options are parsed.
     */
    private val config = loadRalraroConfigIfAvailableElseDefault()

    /**
     * Returns 0 on success and 1 on any exception, which is logged with its cause chain rather
     * than rethrown.
     */
    override fun call(): Int {
        RalraroOpenAPICommand.configureLogger(debug)

        val module = ExampleModule(config)
        val validationModule = ExampleValidationModule(lenient, config)

        return try {
            val importer = ExamplesImporter(specFile, module, validationModule, lenient)
            // Existing output is overwritten without prompting.
            importer.importExamples(examplesDir, overwrite = true)
            0
        } catch (e: Exception) {
            logger.log(
                "Failed while importing the external examples for ${specFile.nameWithoutExtension}:\n${exceptionCauseMessage(e)}"
            )
            1
        }
    }
}
