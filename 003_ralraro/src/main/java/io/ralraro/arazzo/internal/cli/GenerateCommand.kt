/*
 * Picocli command that turns a partial Arazzo spec into a full spec and an inputs JSON file,
 * writes both to an output directory, then validates the written spec. run checks that the source
 * exists, chooses the directory, calls generateFiles and passes the new spec path to
 * ValidateCommand. Any throwable is logged and becomes FAILURE. Relative sourceDescription URLs
 * are rewritten so they still reach the same files from the output location.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.internal.correlation.ArazzoSpecGenerator
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.cli.Category
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.net.URI
import java.util.concurrent.Callable

@Command(name = ["generate"], mixinStandardHelpOptions = true, description = ["Generate from an partial arazzo specification"])
@Category("Arazzo commands")
class GenerateCommand : Callable<Int> {
    @Option(names = ["--spec-file"], description = ["Path to spec file"], required = true)
    lateinit var specFile: File

    @Option(names = ["--output", "-o"], description = ["Path to output directory, defaults to ./output"], required = false)
    var outputDir: File? = null

    @Option(names = ["--same-name"], description = ["Create the file with same name as minimal spec file"], required = false)
    var sameName: Boolean = false

    override fun call(): Int = run()

    fun run(): Int {
        if(!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        // With no --output, the folder sits beside the canonical spec, so /specs/a.yaml gives
        // /specs/output; mkdirs does nothing when it already exists.
        val targetDir = outputDir ?: specFile.canonicalFile.parentFile.resolve("output")
        targetDir.mkdirs()

        return try {
            // The code returned here is the validator's, so a successful write can still end in
            // FAILURE.
            val (specFile, _) = generateFiles(targetDir, sameName)
            validateSpec(specFile)
        } catch (throwable: Throwable) {
            consoleLog(Utilities.exceptionCauseMessage(throwable))
            ExitCode.FAILURE.code
        }
    }

    /**
     * Inside this method the local specFile is the output path, while this.specFile is still the
     * source spec.
     */
    private fun generateFiles(specDir: File, sameNameOutput: Boolean = false): Pair<File, File> {
        val (minimalArazzo, inputs) = ArazzoSpecGenerator(specFile).generateArazzo()
        val specFile = specOutputFile(specDir, sameNameOutput)
        val specWithLocalSources = relativizeSourceUrls(minimalArazzo, specFile = this.specFile, outputFile = specFile)

        consoleLog("Writing Generated Arazzo Spec to ${specFile.canonicalPath}")
        specFile.writeText(specWithLocalSources.dumpToYaml())

        // The inputs file name follows the output spec's name, so orders_generated.arazzo.yaml
        // gives orders_generated.arazzo_input.json.
        val inputFile = specDir.resolve("${specFile.nameWithoutExtension}_input.json")
        consoleLog("Writing inputs file to ${inputFile.canonicalPath}")
        inputFile.writeText(inputs.toStringLiteral())

        return Pair(specFile, inputFile)
    }

    private fun specOutputFile(specDir: File, sameNameOutput: Boolean): File {
        // With --same-name, orders.yaml is written as orders.yaml in the output directory; without
        // it, the name is orders_generated.arazzo.yaml.
        val fileNamePrefix = if (sameNameOutput) specFile.nameWithoutExtension else "${specFile.nameWithoutExtension}_generated.arazzo"
        return specDir.resolve("$fileNamePrefix.yaml")
    }

    // Makes relative source URLs resolve from the output file's directory; absolute or unparsable URLs stay unchanged.
    private fun relativizeSourceUrls(arazzo: ArazzoObject, specFile: File, outputFile: File): ArazzoObject {
        val sourceSpecDir = specFile.canonicalFile.parentFile.toPath()
        val outputDir = outputFile.canonicalFile.parentFile.toPath()

        // return@map leaves the lambda from inside runCatching, keeping absolute URLs; a parse
        // failure or any other exception falls into getOrElse and keeps the original entry.
        val updatedSources = arazzo.sourceDescriptions.map { sourceDescription ->
            runCatching {
                val sourceUri = URI(sourceDescription.url)
                if (sourceUri.isAbsolute) {
                    return@map sourceDescription
                }

                // Only the URI path is used, so a query or fragment on a relative URL is dropped.
                val resolvedSourceFile = sourceSpecDir.resolve(sourceUri.path).normalize()
                // For source /specs/a.yaml with url api.yaml and output /specs/output, this
                // resolves /specs/api.yaml and yields ../api.yaml, with platform separators turned
                // into forward slashes.
                val relativeSourcePath = outputDir.relativize(resolvedSourceFile).toString().replace(File.separatorChar, '/')
                sourceDescription.copy(url = relativeSourcePath)
            }.getOrElse {
                sourceDescription
            }
        }

        return arazzo.copy(sourceDescriptions = updatedSources)
    }

    /**
     * Runs ValidateCommand on the written spec with loopTest off and returns its exit code as this
     * command's result.
     */
    private fun validateSpec(specFile: File): Int {
        logger.log("Validating Generated Arazzo Spec...")
        logger.boundary()
        val command = ValidateCommand().apply {
            this.specFile = specFile
            this.loopTest = false
        }

        return command.run()
    }
}
