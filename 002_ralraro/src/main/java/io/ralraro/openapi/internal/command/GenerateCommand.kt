/*
 * Generates examples for a specification. The spec path is resolved from either --spec-file or a
 * positional argument, logging and the dictionary property are configured, then ExampleGenerator
 * runs with the filters and payload options from GenerateOptions. Every failure path, whether bad
 * input or an error thrown during generation, ends in exit code 1.
 */
package io.ralraro.openapi.internal.command

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.log.logger
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.internal.OpenApiVersionText
import io.ralraro.openapi.internal.service.examples.actions.ExampleGenerator
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    description = ["Generate examples"]
)
class GenerateCommand(@CommandLine.Mixin private val options: GenerateOptions = GenerateOptions()) : Callable<Int> {
    override fun call(): Int {
        val specFile = resolveSpecFile(options) ?: return 1
        // Called only after the spec is resolved, so any messages from resolveSpecFile are logged
        // before the --debug setting is passed to the logger.
        RalraroOpenAPICommand.configureLogger(options.debug)
        options.dictionaryFile?.let { System.setProperty("RALRARO_STUB_DICTIONARY", it.path) }
        try {
            generateFor(specFile)
        } catch (e: Throwable) {
            logger.log("Error while generating examples for ${specFile.path}:${OpenApiVersionText.versionPrefix()}${e.message}")
            return 1
        }
        return 0
    }

    private fun generateFor(specFile: File) {
        ExampleGenerator(
            ExampleModule(),
            options.extensive
        ).generate(
            openApiFile = specFile,
            scenarioFilter = ScenarioFilter(options.filterName, options.filterNotName, options.filter),
            onlyMandatoryProperties = options.allowOnlyMandatoryKeysInPayload
        )
    }

    /**
     * Exactly one source must be given. Neither or both log a message and return null, and so does
     * a path that does not exist. For example, --spec-file a.yaml plus a positional b.yaml is
     * rejected even if both files exist.
     */
    private fun resolveSpecFile(options: GenerateOptions): File? {
        if (options.specFile == null && options.positionalSpecFile == null) {
            logger.log("No specification file provided. Use a subcommand or provide a specification file. Use --help for more details.")
            return null
        }

        if (options.specFile != null && options.positionalSpecFile != null) {
            logger.log("Warning: Both --spec-file ('${options.specFile?.absolutePath}') and a positional argument ('${options.positionalSpecFile?.absolutePath}') were provided. Please provide only one.")
            return null
        }

        val specFile = options.specFile ?: options.positionalSpecFile ?: return null
        if (!specFile.exists()) {
            logger.log("Could not find file ${specFile.absolutePath}")
            return null
        }

        return specFile
    }
}
