/*
 * Validates externalised examples against a specification file and prints a verdict for each
 * example, followed by a summary. call() first checks the optional examples directory, then runs
 * validateExamples and maps its boolean result to an exit status: 0 when every example is valid
 * and 1 otherwise. A missing directory or any thrown error also returns 1.
 */
package io.ralraro.kafka.cli.examples

import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage

import java.io.File
import java.util.concurrent.Callable

import picocli.CommandLine

@CommandLine.Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate the examples"])
class ValidateExamplesCommand : Callable<Int> {

    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    lateinit var specFile: File

    @CommandLine.Option(names = ["--examples-dir", "--examples"], required = false, description = ["External directory with examples"])
    var examplesDir: File? = null

    override fun call(): Int {
        examplesDir?.let {
            // A path that does not exist also fails isDirectory, so both cases stop here before
            // any validation runs.
            if (!it.isDirectory) {
                consoleLogWithTag("The provided examples directory '${it.canonicalPath}' is not a directory or it does not exist.")
                return 1
            }
        }

        return try {
            validateExamples().let { if (it) 0 else 1 }
        } catch (throwable: Throwable) {
            consoleLogWithTag("Failed to validate the example. Reason/s: ${exceptionCauseMessage(throwable)}")
            1
        }
    }

    private fun validateExamples(): Boolean {
        val startMessage = buildString {
            append("Validating examples associated with the spec file '${specFile.canonicalPath}'")
            examplesDir?.let { append(" and present in the examples directory '${it.canonicalPath}'") }
        }.also { logger.log(it) }


        // Info logging is muted only around the library call, so its output does not mix with the
        // report printed below.
        logger.disableInfoLogging()
        val validationResults = ExternalisedExample.validateExamples(specFile, examplesDir?.canonicalPath)
        logger.enableInfoLogging()

        // Entries are numbered from 1, and a failing result prints its report before the verdict.
        validationResults.entries.forEachIndexed { index, entry ->
            logger.log("-".repeat(50))
            logger.log("${index + 1}. Validation Result for example '${entry.key}' - $newLine")

            if (!entry.value.isSuccess()) logger.log(entry.value.reportString() + newLine)
            logger.log("Verdict: ${entry.value.let { if (it.isSuccess()) "VALID" else "INVALID" }}")
        }

        val valid = validationResults.filter { it.value.isSuccess() }
        val invalid = validationResults.filter { !it.value.isSuccess() }

        logger.log("-".repeat(50))
        logger.log("Total examples: ${validationResults.size}")
        logger.log("Valid examples: ${valid.size}")
        logger.log("Invalid examples: ${invalid.size}")

        // An empty result map counts as success. For example, three results with one failure print
        // "Invalid examples: 1" and return false, so call() returns 1.
        return invalid.isEmpty()
    }
}
