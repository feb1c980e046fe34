/*
 * Checks that the spec file and its input file exist, then runs ExampleGenerator over them and
 * writes each generated example as JSON. Each example goes into a directory beside the
 * specification that its operation came from. A missing file, or any exception during generation
 * or writing, is reported through consoleLog and turned into the failure exit code.
 */
package io.ralraro.arazzo.internal.cli.commands

import io.ralraro.arazzo.internal.async.KeyNames
import io.ralraro.arazzo.internal.example.ExampleGenerator
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "examples",
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Generate examples from Arazzo specification"],
)
@Category("Arazzo commands")
class ExamplesCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Path to spec file"])
    lateinit var specFile: File

    @CommandLine.Option(names = ["--input"], required = false, description = ["Path to input file, defaults to <spec>_input.json"])
    var inputFile: File? = null

    override fun call(): Int = execute()

    fun execute(): Int {
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }
        // With --input omitted, spec orders.arazzo.yaml resolves to orders.arazzo_input.json in
        // the same directory, because nameWithoutExtension drops only the last extension.
        val input = inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
        if (!input.exists()) {
            consoleLog("Input file not found at ${input.canonicalPath}")
            return ExitCode.FAILURE.code
        }
        try {
            consoleLog("Generating Examples for Arazzo Spec at ${specFile.canonicalPath}")
            val generator = ExampleGenerator(specFile, input)
            generator.generate().forEach { result ->
                val fileName = "${result.name}.json"
                // The directory follows each result's own source specification, not the Arazzo
                // spec, so examples from different specifications land in different folders.
                val dir = examplesDirFor(File(result.operation().specification().filePath()))
                consoleLog("Writing example to ${dir.resolve(fileName)}")
                dir.resolve(fileName).writeText(result.exampleValue().toStringLiteral())
            }
            // Even after every example is written, the command still fails when KeyNames reports
            // failures.
            return if (KeyNames.hasFailures()) ExitCode.FAILURE.code else ExitCode.SUCCESS.code
        } catch (e: Throwable) {
            consoleLog(Utilities.exceptionCauseMessage(e))
            return ExitCode.FAILURE.code
        }
    }

    private fun examplesDirFor(source: File): File {
        // For payments.yaml this gives payments_examples beside it; mkdirs runs once per result
        // and returns false without error when the directory already exists.
        val examplesDir = source.resolveSibling("${source.nameWithoutExtension}_examples")
        examplesDir.mkdirs()
        return examplesDir
    }
}
