/*
 * Validates externalised examples against a spec file and turns the outcome into an exit code. The
 * code is 0 only when every example is valid, and 1 when any example is invalid, the examples
 * directory is unusable or validation throws. execute checks the directory first, then calls
 * validateExamples. validateExamples runs ExternalisedExampleValidator with info logging muted,
 * prints a numbered verdict for each example and the totals, and records one licence use per
 * example.
 */
package io.ralraro.async.internal.commands.examples

import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.async.example.ExternalisedExampleValidator
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.Utilities
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import java.io.File
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples"],
)
class ValidateCommand : Callable<Int> {

    /**
     * Required, so picocli rejects the command line before execute runs when it is absent, and the
     * lateinit field is set by the time it is read.
     */
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    lateinit var specFile: File

    @CommandLine.Option(
        names = ["--examples-dir", "--examples"],
        required = false,
        description = ["External directory with examples"]
    )
    /**
     * Both option names set this one field; left null, the validator is given a null directory
     * path.
     */
    var examplesDir: File? = null

    fun execute(): Int {
        // A given path that is not an existing directory returns 1 before any validation. Null
        // means no external examples directory.
        examplesDir?.let {
            if (!it.isDirectory) {
                consoleLogWithTag("The provided examples directory '${it.canonicalPath}' is not a directory or it does not exist.")
                return 1
            }
        }

        // Any throwable from validation or result logging, errors included, is reduced to a cause
        // message and exit code 1.
        try {
            return if (validateExamples()) {
                0
            } else {
                1
            }
        } catch (throwable: Throwable) {
            consoleLogWithTag("Failed to validate the example. Reason/s: ${Utilities.exceptionCauseMessage(throwable)}")

            return 1
        }
    }

    /**
     * Called once per example inside the result loop, so ten validated examples make ten utilize
     * calls for EXAMPLES_VALIDATED.
     */
    private fun utilizeLicense() {
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.EXAMPLES_VALIDATED
        )
    }

    /***
     * Returns true if all the examples are valid, false otherwise
     */
    private fun validateExamples(): Boolean {
        val logMessage = StringBuilder()
        logMessage.append("Validating examples associated with the spec file '${specFile.canonicalPath}'")

        if (examplesDir != null) {
            logMessage.append(" and present in the examples directory '${examplesDir?.canonicalPath}'")
        }

        logger.log(logMessage.toString())

        // Info logging is muted while the validator runs so only the per-example results and
        // totals below are printed.
        logger.disableInfoLogging()
        val exampleVerificationResult = try {
            ExternalisedExampleValidator.validateExamples(specFile, examplesDir?.canonicalPath)
        } finally {
            // The finally restores info logging even when the validator throws, so later logger
            // output is not lost.
            logger.enableInfoLogging()
        }

        // Numbering is 1-based and follows the map's iteration order; a failed result prints its
        // report before the verdict line.
        exampleVerificationResult.entries.forEachIndexed { index, (examplePath, result) ->
            utilizeLicense()

            logger.log("-".repeat(50))
            logger.log("${index + 1}. Validation Result for example '$examplePath' - $newLine")

            if (!result.isSuccess()) {
                logger.log("${result.reportString()}$newLine")
            }

            val verdict = if (result.isSuccess()) "VALID" else "INVALID"
            logger.log("Verdict: $verdict")
        }

        // Both filters split the same map, so valid plus invalid always equals the total, e.g. 5
        // results with 2 failures print 5, 3 and 2.
        val validExamples = exampleVerificationResult.filter { it.value.isSuccess() }
        val invalidExamples = exampleVerificationResult.filter { !it.value.isSuccess() }

        logger.log("-".repeat(50))
        logger.log("Total examples: ${exampleVerificationResult.size}")
        logger.log("Valid examples: ${validExamples.size}")
        logger.log("Invalid examples: ${invalidExamples.size}")

        // An empty result has no invalid examples, so it counts as valid and returns true.
        return invalidExamples.isEmpty()
    }

    override fun call(): Int {
        return execute()
    }
}
