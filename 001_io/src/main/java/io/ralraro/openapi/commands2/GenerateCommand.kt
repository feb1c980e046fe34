/*
 * Generates external example files from an OpenAPI specification with ExampleGenerator. call
 * resolves exactly one spec file from either the --spec-file option or the positional argument,
 * configures logging and optionally publishes the dictionary path as a system property. It then
 * builds a ScenarioFilter from the three filter options and runs the generator. Any Throwable from
 * generation is logged and mapped to exit code 1, and success returns 0.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.openapi.example.ErrorMessages
import io.ralraro.openapi.example.tools.fix.impl.ExampleGenerator
import io.ralraro.openapi.application.RalraroOpenAPICommand
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import java.io.File
import java.util.concurrent.Callable

@Command(name = "generate", mixinStandardHelpOptions = true, description = ["Generate external examples using the specification"])
class GenerateCommand(@field:Mixin private val options: GenerateOptions = GenerateOptions()) : Callable<Int> {

    private val ralraroConfigLazy: RalraroConfig by lazy {
        loadDefaultConfig()
    }

    override fun call(): Int {
        // A null result means the problem was already logged, so call just returns 1.
        val specFile = resolveSpecFile(options) ?: return 1

        RalraroOpenAPICommand.configureLogger(options.debug)

        options.dictionary?.also {
            System.setProperty("RALRARO_STUB_DICTIONARY", it.path)
        }

        return try {
            generateExamples(specFile)
            0
        } catch (e: Throwable) {
            logger.log("Error while generating examples for ${specFile.path}:${ErrorMessages.prefix()+e.message}")
            1
        }
    }

    private fun generateExamples(specFile: File) {
        val generator = ExampleGenerator(
            ExampleModule(ralraroConfigLazy),
            options.extensive,
            lenient = options.lenient,
        )

        // The name filters and the --filter expression are passed together, and ScenarioFilter
        // decides how they combine.
        val filter = ScenarioFilter(options.filterName, options.filterNotName, options.filter)

        generator.generate(specFile = specFile, scenarioFilter = filter, onlyMandatoryKeysInPayload = options.mandatoryKeysOnly)
    }

    /**
     * Returns null when neither source is given, when both are given, or when the file is missing.
     * For example, --spec-file a.yaml together with a positional b.yaml logs a warning and yields
     * null even if both files exist.
     */
    private fun resolveSpecFile(options: GenerateOptions): File? {
        val optionsFile = options.specFile
        val positionalFile = options.positionalSpecFile

        if (optionsFile == null && positionalFile == null) {
            logger.log("No specification file provided. Use a subcommand or provide a specification file. Use --help for more details.")
            return null
        }

        if (optionsFile != null && positionalFile != null) {
            logger.log("Warning: Both --spec-file ('${options.specFile?.absolutePath}') and a positional argument ('${options.positionalSpecFile?.absolutePath}') were provided. Please provide only one.")
            return null
        }

        // The checks above leave exactly one source non-null, so the final elvis only narrows the
        // type.
        val specFile = optionsFile ?: positionalFile ?: return null
        if (specFile.exists()) {
            return specFile
        }

        logger.log("Could not find file ${specFile.absolutePath}")
        return null
    }

    private fun loadDefaultConfig(): RalraroConfig {
        return loadRalraroConfigIfAvailableElseDefault()
    }
}
