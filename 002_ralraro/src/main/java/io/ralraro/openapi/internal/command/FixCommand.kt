/*
 * Repairs invalid external example files against a specification. The command checks that the spec
 * exists, publishes an optional dictionary path as a system property, parses the spec into a
 * feature, then runs ExampleFixer on every JSON file under the examples directory. Each file
 * yields a FixResult, and the results are grouped by status into a report whose failed count
 * decides the exit code.
 */
package io.ralraro.openapi.internal.command

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.Utilities
import io.ralraro.openapi.internal.service.examples.actions.ExampleFixer
import io.ralraro.openapi.internal.service.examples.actions.FixResult
import io.ralraro.openapi.internal.service.examples.actions.FixStatus
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "fix",
    mixinStandardHelpOptions = true,
    description = ["Fix the invalid external examples"]
)
class FixCommand(@CommandLine.Mixin private val options: FileOptions = FileOptions()) : Callable<Int> {
    private val fixer = ExampleFixer(ExampleValidationModule())

    override fun call(): Int {
        // Runs first, so a missing spec is reported through Utilities.exitWithMessage before any
        // parsing is attempted.
        validateSpecExists()
        // Set before the feature is parsed and the fixer runs, so anything reading
        // RALRARO_STUB_DICTIONARY during those steps sees it. Without --dictionary the property is
        // left as it was.
        options.dictionaryFile?.let {
            System.setProperty("RALRARO_STUB_DICTIONARY", it.path)
        }

        val feature = parseContractFileToFeature(options.specFile)
        val examplesDirectory = options.examplesDir ?: ExampleModule().defaultExternalExampleDirFrom(options.specFile)
        logger.log("Fixing examples in the directory '${examplesDirectory.name}'...")

        // walk also descends into subdirectories, and the sequence stays lazy until toList forces
        // it. The per-file catch turns a failing example into a FAILED result instead of aborting
        // the remaining files.
        val results = examplesDirectory.walk().filter(JsonFileFilter::isJsonFile).map {
            try {
                fixer.fix(feature, it)
            } catch (e: Exception) {
                FixResult(FixStatus.FAILED, it.name, e)
            }
        }.toList()

        return reportResults(results)
    }

    private fun validateSpecExists() {
        if (options.specFile.exists()) return
        Utilities.exitWithMessage("Provided specification file ${options.specFile.name} does not exist.")
    }

    private fun List<FixResult>.filterByStatus(status: FixStatus): List<FixResult> {
        return this.filter { it.status == status }
    }

    /**
     * Prints the succeeded, skipped and failed lists with 1-based numbering, then the totals.
     * Skipped results do not affect the exit code: for example, 3 fixed, 2 skipped and 0 failed
     * returns 0, while a single failure returns 1.
     */
    private fun reportResults(results: List<FixResult>): Int {
        val skipped = results.filterByStatus(FixStatus.SKIPPED)
        val succeeded = results.filterByStatus(FixStatus.SUCCEDED)
        val failed = results.filterByStatus(FixStatus.FAILED)

        if (succeeded.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Examples fixed successfully: ")
            succeeded.forEachIndexed { index, result ->
                logger.log("\t${index + 1}. The example '${result.fileName}' is fixed.")
            }
        }

        if (skipped.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Skipped examples: ")
            skipped.forEachIndexed { index, result ->
                logger.log("\t${index + 1}. Skipping the example '${result.fileName}' as it is already valid.")
            }
        }

        if (failed.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Examples for which the fix operation failed: ")
            failed.forEachIndexed { index, result ->
                val error = result.error ?: Exception("Unknown error")
                val message = Utilities.exceptionCauseMessage(error)
                logger.log("\t${index + 1}. An error occurred while fixing '${result.fileName}': $message")
            }
        }
        logger.log(System.lineSeparator())
        logger.log("Examples fixed: ${succeeded.size}")
        logger.log("Examples skipped: ${skipped.size}")
        logger.log("Examples failed to be fixed: ${failed.size}")

        return if (failed.isEmpty()) 0 else 1
    }
}
