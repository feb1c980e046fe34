/*
 * Exports the inline examples embedded in a specification file to external example files through
 * InlineExampleExporter, then reports how many were written and where. call first warns if the
 * config says inline examples are ignored. It then builds the exporter lazily from
 * ralraroConfigLazy and the lenient flag. An exception from exporting is logged with its message
 * and turned into exit code 1, while success returns 0.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.openapi.example.fix.InlineExampleExporter
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(name = "export", mixinStandardHelpOptions = true, description = ["Export the inline examples from the contract file"])
class ExportCommand : Callable<Int> {
    @Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    lateinit var specFile: File

    @Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var lenient = false

    private val ralraroConfigLazy: RalraroConfig by lazy {
        loadConfigOrDefault()
    }

    private val exporterLazy: InlineExampleExporter by lazy {
        createExporter()
    }

    override fun call(): Int {
        // The warning loads the config on its own, apart from ralraroConfigLazy, and does not stop
        // the export either way.
        warnIfInlineExamplesIgnored()
        return try {
            // This is the first use of exporterLazy, which in turn loads ralraroConfigLazy. The
            // first component is logged as the destination and the size of the second as the
            // example count.
            val (file, list) = exporterLazy.exportInlineStubs(specFile)
            logger.boundary()
            logger.log("Successfully Exported ${list.size} examples to $file")

            0
        } catch (e: Exception) {
            logger.boundary()
            logger.log("Failed while exporting the inline examples from ${specFile.name}:${System.lineSeparator()}${e.message}")

            1
        }
    }

    private fun warnIfInlineExamplesIgnored() {
        // Falls back to the default config when the config cannot be loaded
        val config = try {
            loadRalraroConfig()
        } catch (e: Throwable) {
            RalraroConfig()
        }

        if (config.ignoreInlineExamples) {
            logger.log("WARNING: Inline examples are being ignored because ignoreInlineExamples \\ IGNORE_INLINE_EXAMPLES is enabled")
        }
    }

    private fun loadConfigOrDefault(): RalraroConfig {
        return loadRalraroConfigIfAvailableElseDefault()
    }

    private fun createExporter(): InlineExampleExporter {
        return InlineExampleExporter(
            ExampleModule(ralraroConfigLazy),
            lenient,
        )
    }
}
