/*
 * Parses a partial Arazzo specification with ArazzoParser and writes the completed specification
 * as YAML, plus a matching inputs JSON file, into an output directory. It rewrites relative source
 * description URLs so that they still reach the same files from the output location. It then runs
 * ArazzoValidateCommand on the written YAML, and that result becomes the exit code. Any exception
 * along the way is logged and reported as failure.
 */
package io.ralraro.arazzo.internal.cli.commands

import io.ralraro.arazzo.internal.branch.ArazzoParser
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionObject
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.io.File
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "generate",
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Generate from an partial arazzo specification"],
)
@Category("Arazzo commands")
class GenerateCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Path to spec file"])
    lateinit var specFile: File

    @CommandLine.Option(names = ["--output", "-o"], required = false, description = ["Path to output directory, defaults to ./output"])
    var outputDir: File? = null

    @CommandLine.Option(names = ["--same-name"], required = false, description = ["Create the file with same name as minimal spec file"])
    var sameName = false

    fun execute(): Int {
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }
        // Without -o, output goes to an output folder next to the spec; canonicalFile is used so
        // that a bare relative name like spec.yaml still has a parent directory.
        val output = outputDir ?: specFile.canonicalFile.parentFile.resolve("output")
        output.mkdirs()
        try {
            // Only the YAML file, the first of the pair, is validated; the inputs file is written
            // but not checked here.
            return generateSpecs(output, sameName).first.let(::validateGenerated)
        } catch (e: Throwable) {
            consoleLog(Utilities.exceptionCauseMessage(e))
            return ExitCode.FAILURE.code
        }
    }

    private fun generateSpecs(outputDir: File, sameName: Boolean = false): Pair<File, File> {
        val (arazzoObject, inputsObject) = ArazzoParser(specFile).parse()
        val targetArazzoFile = resolveOutputFile(outputDir, sameName)
        val normalisedArazzo = rewriteSourcePaths(arazzoObject, specFile, targetArazzoFile)
        consoleLog("Writing Generated Arazzo Spec to ${targetArazzoFile.canonicalPath}")
        targetArazzoFile.writeText(normalisedArazzo.dumpToYaml())
        // Named after the output YAML, so orders.yaml gives orders_generated.arazzo_input.json,
        // the same default --input name the examples and mock commands derive from that YAML.
        val targetInputJsonFile = outputDir.resolve("${targetArazzoFile.nameWithoutExtension}_input.json")
        consoleLog("Writing inputs file to ${targetInputJsonFile.canonicalPath}")
        targetInputJsonFile.writeText(inputsObject.toStringLiteral())
        return Pair(targetArazzoFile, targetInputJsonFile)
    }

    private fun resolveOutputFile(outputDir: File, sameName: Boolean): File {
        // For orders.yaml this yields orders.yaml with --same-name and
        // orders_generated.arazzo.yaml otherwise.
        val baseName = if (sameName) specFile.nameWithoutExtension
        else "${specFile.nameWithoutExtension}_generated.arazzo"
        return outputDir.resolve("$baseName.yaml")
    }

    private fun rewriteSourcePaths(arazzo: ArazzoObject, specPath: File, outputPath: File): ArazzoObject {
        val specDir = specPath.canonicalFile.parentFile.toPath()
        val outDir = outputPath.canonicalFile.parentFile.toPath()
        val rewritten = arazzo.sourceDescriptions.map { source -> rewriteSourceUrl(source, specDir, outDir) }
        return arazzo.copy(sourceDescriptions = rewritten)
    }

    private fun rewriteSourceUrl(source: SourceDescriptionObject, specDir: Path, outDir: Path): SourceDescriptionObject {
        return runCatching {
            // Absolute URIs such as https links are kept unchanged; a URL that is not a valid URI
            // makes runCatching fall back to the original source.
            val uri = URI(source.url)
            if (uri.isAbsolute) return@runCatching source
            // Example: with the spec in /work/specs, url ../api/pets.yaml resolves to
            // /work/api/pets.yaml, and output in /work/specs/output turns it into
            // ../../api/pets.yaml.
            val target = specDir.resolve(uri.path).normalize()
            val relative = outDir.relativize(target)
            // Separators are forced to forward slashes so the written URL has URI form on Windows
            // too.
            source.copy(url = relative.toString().replace(File.separatorChar, '/'))
        }.getOrDefault(source)
    }

    private fun validateGenerated(arazzoFile: File): Int {
        logger.log("Validating Generated Arazzo Spec...")
        logger.boundary()
        val validateCommand = ArazzoValidateCommand().apply {
            specFile = arazzoFile
            loopTest = false
        }
        return validateCommand.execute()
    }

    override fun call(): Int {
        return execute()
    }
}
