/*
 * Repairs invalid external example JSON files against an OpenAPI specification and reports the
 * outcome for each example. call checks that the spec exists, configures logging and optionally
 * publishes the dictionary path as a system property. It then parses the contract once into a
 * Feature, walks each examples directory and hands every .json file to ExampleFixer. Results are
 * grouped by status for the report, and the exit code is 1 only when at least one file failed. The
 * config and the fixer are both built lazily on first use.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.Feature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.log.logger
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.example.fix.ExampleFixer
import io.ralraro.openapi.example.fix.ExampleResult
import io.ralraro.openapi.example.fix.ResultStatus
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import java.io.File
import java.util.concurrent.Callable

@Command(name = "fix", mixinStandardHelpOptions = true, description = ["Fix the invalid external examples using the specification"])
class FixCommand(@field:Mixin private val options: ExampleOptions = ExampleOptions()) : Callable<Int> {
    private val ralraroConfigLazy: RalraroConfig by lazy {
        loadDefaultConfig()
    }

    private val validatorLazy: ExampleFixer by lazy {
        createValidator()
    }

    override fun call(): Int {
        checkSpecExists()

        RalraroOpenAPICommand.configureLogger(options.debug)

        // Set before parsing and fixing, so code in those steps that reads RALRARO_STUB_DICTIONARY
        // sees this path; the property stays set for the rest of the JVM.
        options.dictionary?.also {
            System.setProperty("RALRARO_STUB_DICTIONARY", it.path)
        }

        val feature = parseContractFileToFeature(
            contractPath = options.specFile,
            lenient = options.lenient
        )

        // An explicit --examples-dir replaces the configured directories entirely; otherwise
        // ExampleModule derives the list of directories for the spec file from the config.
        val examplesDirs = options.examplesDir?.let {
            listOf(it)
        } ?: ExampleModule(ralraroConfigLazy).getExamplesDirPaths(options.specFile)

        val results = mutableListOf<ExampleResult>()

        examplesDirs.forEach { examplesDir ->
            logger.log("Fixing examples in the directory '${examplesDir.name}'...")

            // walk traverses each directory recursively, so JSON files in subdirectories are fixed
            // too. The extension match is case-sensitive, so a file named a.JSON is left out.
            val dirResults = examplesDir.walk()
                .filter { file ->
                    isJsonFile(file)
                }.map { file ->
                    validateFile(feature, file)
                }.toList()

            results.addAll(dirResults)
        }


        return reportResults(results)
    }

    private fun checkSpecExists() {
        if (!options.specFile.exists()) exitWithMessage("Provided specification file ${options.specFile.name} does not exist.")
    }

    private fun filterByStatus(
        results: List<ExampleResult>,
        status: ResultStatus,
    ): List<ExampleResult> = results.filter { it.status == status }

    /**
     * Counts only the three statuses below. For example, 2 fixed, 1 skipped and 1 failed prints
     * three numbered sections and returns 1, while an empty result list prints only zero totals
     * and returns 0.
     */
    private fun reportResults(results: List<ExampleResult>): Int {
        val skipped = filterByStatus(results, ResultStatus.SKIPPED)
        val succeeded = filterByStatus(results, ResultStatus.SUCCEDED)
        val failed = filterByStatus(results, ResultStatus.FAILED)

        if(succeeded.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Examples fixed successfully: ")
            succeeded.forEachIndexed { i, result ->
                logger.log("\t${i + 1}. The example '${result.name}' is fixed.")
            }
        }

        if (skipped.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Skipped examples: ")
            skipped.forEachIndexed { i, result ->
                logger.log("\t${i + 1}. Skipping the example '${result.name}' as it is already valid.")
            }
        }

        if(failed.isNotEmpty()) {
            logger.log("${System.lineSeparator()}Examples for which the fix operation failed: ")
            failed.forEachIndexed { i, result ->
                val error = result.error ?: Exception("Unknown error")
                logger.log("\t${i + 1}. An error occurred while fixing '${result.name}': ${exceptionCauseMessage(error)}")
            }
        }

        logger.log(System.lineSeparator())
        logger.log("Examples fixed: ${succeeded.size}")
        logger.log("Examples skipped: ${skipped.size}")
        logger.log("Examples failed to be fixed: ${failed.size}")

        return if (failed.isEmpty()) 0 else 1
    }

    private fun loadDefaultConfig(): RalraroConfig {
        return loadRalraroConfigIfAvailableElseDefault()
    }

    private fun createValidator(): ExampleFixer {
        return ExampleFixer(
            ExampleValidationModule(ralraroConfig = ralraroConfigLazy),
            options.lenient
        )
    }

    private fun isJsonFile(file: File): Boolean  = file.isFile && file.extension == "json"

    /**
     * Catching here turns a failure in one file into a FAILED result, so the remaining files are
     * still processed. The first call also constructs validatorLazy inside this try.
     */
    private fun validateFile(feature: Feature, file: File): ExampleResult {
        return try {
            validatorLazy.processExampleFile(feature, file)
        } catch (e: Exception) {
            ExampleResult(ResultStatus.FAILED, file.name, error = e)
        }
    }
}
