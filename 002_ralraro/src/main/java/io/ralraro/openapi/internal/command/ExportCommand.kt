/*
 * Exports the examples written inline in a specification file through InlineExamplesExporter and
 * reports the outcome as a process exit code. The config check runs first and only warns, so the
 * export goes ahead either way.
 */
package io.ralraro.openapi.internal.command

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.openapi.internal.service.examples.actions.InlineExamplesExporter
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "export",
    mixinStandardHelpOptions = true,
    description = ["Export the inline examples from the contract file"]
)
class ExportCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], description = ["Specification file path"], required = true)
    lateinit var specFile: File

    /**
     * Built once per command instance with a fresh ExampleModule, so every call on this instance
     * uses the same exporter.
     */
    private val exporter = InlineExamplesExporter(ExampleModule())

    override fun call(): Int {
        warnIfInlineExamplesIgnored()
        // Any exception from the export is logged with the spec file name and mapped to exit code
        // 1. On success it returns 0 and logs the example count and the path that export returned.
        return try {
            val (path, examples) = exporter.export(specFile)
            logger.boundary()
            logger.log("Successfully Exported ${examples.size} examples to $path")
            0
        } catch (e: Exception) {
            logger.boundary()
            logger.log("Failed while exporting the inline examples from ${specFile.name}:${System.lineSeparator()}${e.message}")
            1
        }
    }

    private fun warnIfInlineExamplesIgnored() {
        // If the config cannot be loaded, the default RalraroConfig is used, so a missing or
        // broken config never blocks the export.
        val ralraroConfig = runCatching { loadRalraroConfig() }.getOrElse { RalraroConfig() }
        // This is only a warning: the flag does not stop the export below from running.
        if (ralraroConfig.ignoreInlineExamples) {
            logger.log("WARNING: Inline examples are being ignored because ignoreInlineExamples \\ IGNORE_INLINE_EXAMPLES is enabled")
        }
    }
}
