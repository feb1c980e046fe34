// Stand-in for the missing shared library: application.validate.ValidateCommand (written from its callers).
package application.validate

import io.ralraro.core.Feature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFilePath
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.loader.SpecCompatibilityChecker
import io.ralraro.mock.ScenarioStub
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import java.io.File
import java.util.concurrent.Callable

/**
 * Validates specifications and their examples with one Validator. The specifications are --spec-file, the files of
 * --spec-dir, or else those named in the config file; only those the SpecCompatibilityChecker accepts are taken.
 * External examples are the files of `<spec name>_examples` beside the specification. Exit code 0 when all pass.
 */
@Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate specifications and their examples"])
class ValidateCommand(
    private val validator: Validator<*> = OpenApiValidator(),
    private val compatibilityChecker: SpecCompatibilityChecker = OpenApiValidator.CompatibilityChecker,
    options: ValidateCommandOptions = ValidateCommandOptions(),
) : Callable<Int> {
    @Mixin
    var options: ValidateCommandOptions = options

    override fun call(): Int {
        val config = loadRalraroConfigIfAvailableElseDefault(configFilePath)
        val specifications = specificationFiles(config)
        if (specifications.isEmpty()) {
            logger.log("No ${validator.name} specifications found to validate")
            return 0
        }

        val outcomes = specifications.map { validate(it, config) }
        val failed = outcomes.count { !it }
        logger.log("")
        logger.log("${validator.name}: ${specifications.size} specification(s) validated, ${specifications.size - failed} passed, $failed failed")
        return if (failed == 0) 0 else 1
    }

    private fun specificationFiles(config: RalraroConfig): List<File> {
        val candidates = options.file?.let { listOf(it) }
            ?: options.directory?.let { dir -> dir.walkTopDown().filter { it.isFile && !isInExamplesDir(it) }.toList() }
            ?: configuredSpecifications()
        return candidates.map { it.canonicalFile }.distinct().filter {
            it.isFile && runCatching { compatibilityChecker.isCompatibleSpecification(it, config) }.getOrDefault(false)
        }
    }

    private fun configuredSpecifications(): List<File> {
        if (!File(configFilePath).isFile) return emptyList()
        return runCatching {
            (contractFilePathsFrom(configFilePath, WorkingDirectory.DEFAULT_WORKING_DIRECTORY) { it.testContracts } +
                contractFilePathsFrom(configFilePath, WorkingDirectory.DEFAULT_WORKING_DIRECTORY) { it.stubContracts }).map { File(it.path) }
        }.getOrElse {
            logger.log(it, "Could not read the specifications from $configFilePath")
            emptyList()
        }
    }

    private fun isInExamplesDir(file: File): Boolean =
        generateSequence(file.parentFile) { it.parentFile }.any { it.name.endsWith("_examples") }

    @Suppress("UNCHECKED_CAST")
    private fun validate(specification: File, config: RalraroConfig): Boolean {
        val validator = validator as Validator<Any?>
        logger.log("")
        logger.log("Validating ${validator.name} specification ${specification.path}")

        val loaded = validator.validateSpecification(specification, config)
        if (loaded !is SpecValidationResult.ValidationResult<*>) {
            logger.log("  The specification could not be loaded:")
            logger.log(loaded.result.reportString().prependIndent("    "))
            return false
        }
        val feature = loaded.feature
        var passed = report("specification", loaded.result)

        val inline = validator.validateInlineExamples(specification, feature, config)
        inline.forEach { (name, result) -> passed = report("inline example $name", result) && passed }

        val exampleFiles = exampleFilesOf(specification, config)
        exampleFiles.forEach { file ->
            val result = validator.validateExample(feature, file, config)
            passed = report("example ${file.path}", result) && passed
        }
        if (exampleFiles.isNotEmpty()) {
            passed = report("examples of ${specification.name}", validator.validateExamples(feature, exampleFiles, config)) && passed
        }
        if (feature is Feature) passed = afterLoadingStaticExamples(feature, exampleFiles) && passed
        logger.log("  ${inline.size} inline and ${exampleFiles.size} external example(s) checked: ${if (passed) "valid" else "invalid"}")
        return passed
    }

    /** Lets the lifecycle listeners (e.g. the competing examples check) see the examples of an OpenAPI specification. */
    private fun afterLoadingStaticExamples(feature: Feature, exampleFiles: List<File>): Boolean {
        val stubs = exampleFiles.mapNotNull { runCatching { ScenarioStub.readFromFile(it) }.getOrNull() }
        return try {
            LifecycleHooks.afterLoadingStaticExamples(listOf(feature to stubs))
            true
        } catch (e: Throwable) {
            logger.log(e, "  Examples of ${feature.path} were rejected")
            false
        }
    }

    private fun exampleFilesOf(specification: File, config: RalraroConfig): List<File> {
        val directory = File(specification.parentFile, "${specification.nameWithoutExtension}_examples")
        if (!directory.isDirectory) return emptyList()
        return directory.walkTopDown().filter { it.isFile }.sortedBy { it.path }.filter {
            runCatching { compatibilityChecker.isCompatibleExample(it, config) }.getOrDefault(true)
        }.toList()
    }

    private fun report(label: String, result: ExampleValidationResult): Boolean {
        val what = when (result) {
            is ExampleValidationResult.FailedToLoad -> "$label could not be loaded"
            is ExampleValidationResult.DoesNotBelong -> "$label does not belong to the specification"
            is ExampleValidationResult.ValidationResult -> label
        }
        return report(what, result.result) && result !is ExampleValidationResult.FailedToLoad && result !is ExampleValidationResult.DoesNotBelong
    }

    private fun report(label: String, result: Result): Boolean {
        if (result.isSuccess()) {
            logger.debug("  $label: valid")
            return true
        }
        logger.log("  $label: invalid")
        logger.log(result.reportString().prependIndent("    "))
        return false
    }
}
