/*
 * Picocli command that produces example JSON payloads from an Arazzo spec and its inputs file. run
 * checks that both files exist, runs ExampleGenerator and writes each example into an _examples
 * directory beside the spec file of that example's base step. It returns FAILURE when ValueUtils
 * reports errors or anything throws.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.arazzo.internal.example.ExampleGenerator
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.cli.Category
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(name = ["examples"], mixinStandardHelpOptions = true, description = ["Generate examples from Arazzo specification"])
@Category("Arazzo commands")
class GenerateExamplesCommand : Callable<Int> {
    @Option(names = ["--spec-file"], description = ["Path to spec file"], required = true)
    lateinit var specFile: File

    @Option(names = ["--input"], description = ["Path to input file, defaults to <spec>_input.json"], required = false)
    var inputFile: File? = null

    override fun call(): Int = run()

    fun run(): Int {
        if(!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        // The default input is a sibling of the spec, so flow.arazzo.yaml gives
        // flow.arazzo_input.json.
        val inputFile = this.inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
        if(!inputFile.exists()) {
            consoleLog("Input file not found at ${inputFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        return try {
            consoleLog("Generating Examples for Arazzo Spec at ${specFile.canonicalPath}")
            val examples = ExampleGenerator(specFile, inputFile).generateExamples()
            examples.forEach { example ->
                val exampleFileName = "${example.name}.json"
                // Each example goes next to the spec file of its own base step, so examples from
                // different source specs land in different directories.
                val examplesDir = this@GenerateExamplesCommand.examplesDirFor(File(example.baseStep.source.specFilePath))
                consoleLog("Writing example to ${examplesDir.resolve(exampleFileName)}")
                examplesDir.resolve(exampleFileName).writeText(example.value.toStringLiteral())
            }

            // Errors recorded in ValueUtils during generation fail the command even after every
            // example file has been written.
            when(ValueUtils.hasErrors()) {
                false -> ExitCode.SUCCESS.code
                else -> ExitCode.FAILURE.code
            }
        } catch (throwable: Throwable) {
            consoleLog(Utilities.exceptionCauseMessage(throwable))
            ExitCode.FAILURE.code
        }
    }

    /**
     * For /specs/orders.yaml this returns /specs/orders_examples and creates it if needed; it is
     * called once for each example.
     */
    private fun examplesDirFor(sourceSpecFile: File): File {
        val examplesDirectory = sourceSpecFile.resolveSibling("${sourceSpecFile.nameWithoutExtension}_examples")
        examplesDirectory.mkdirs()
        return examplesDirectory
    }
}
