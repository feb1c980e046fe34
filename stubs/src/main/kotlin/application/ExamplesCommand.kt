// Stand-in for the missing shared library: application.ExamplesCommand (written from its callers).
package application

import application.validate.ExampleValidationResult
import application.validate.OpenApiValidator
import application.validate.SpecValidationResult
import io.ralraro.core.Feature
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.mock.ScenarioStub
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

/** Work with the external examples of an OpenAPI specification. */
@Command(
    name = "examples",
    mixinStandardHelpOptions = true,
    description = ["Work with the examples of an OpenAPI specification"],
    subcommands = [ExamplesCommand.Validate::class],
)
class ExamplesCommand : Callable<Int> {
    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    override fun call(): Int {
        spec.commandLine().usage(System.out)
        return 0
    }

    /**
     * Checks examples against the specification: the given example file, or every JSON file of the examples
     * directory (default `<spec name>_examples` beside the specification), plus the inline examples.
     */
    @Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate the examples of an OpenAPI specification"])
    class Validate : Callable<Int> {
        @Option(names = ["--spec-file", "--contract-file"], description = ["OpenAPI specification"], required = true)
        var specFile: File? = null

        @Option(names = ["--example-file"], description = ["Validate only this example file"])
        var exampleFile: File? = null

        @Option(names = ["--examples-dir", "--examples"], description = ["Directory of the examples (default: <spec name>_examples beside the specification)"])
        var examplesDir: File? = null

        override fun call(): Int {
            val spec = specFile ?: run {
                logger.log("Give the specification with --spec-file")
                return 1
            }
            if (!spec.isFile) {
                logger.log("Specification ${spec.path} does not exist")
                return 1
            }
            val config = loadRalraroConfigIfAvailableElseDefault()
            val validator = OpenApiValidator()
            val loaded = validator.validateSpecification(spec, config)
            if (loaded !is SpecValidationResult.ValidationResult<Feature>) {
                logger.log("The specification ${spec.path} could not be loaded:")
                logger.log(loaded.result.reportString().prependIndent("  "))
                return 1
            }
            val feature = loaded.feature

            val files = exampleFile?.let { listOf(it) } ?: examplesOf(spec)
            val external = files.map { validator.validateExample(feature, it, config) }
            val inline = if (exampleFile == null) validator.validateInlineExamples(spec, feature, config).values.toList() else emptyList()
            val together = if (files.size > 1) validator.validateExamples(feature, files, config) else io.ralraro.core.Result.Success()

            var failures = 0
            (external + inline).forEach { outcome ->
                val label = when (outcome) {
                    is ExampleValidationResult.FailedToLoad -> "could not be loaded"
                    is ExampleValidationResult.DoesNotBelong -> "does not belong to ${spec.name}"
                    is ExampleValidationResult.ValidationResult -> if (outcome.result.isSuccess()) "is valid" else "is invalid"
                }
                if (!outcome.isSuccess()) {
                    failures++
                    logger.log("${outcome.file.path} $label")
                    logger.log(outcome.result.reportString().prependIndent("  "))
                }
            }
            if (!together.isSuccess()) {
                failures++
                logger.log(together.reportString())
            }

            val stubs = files.mapNotNull { runCatching { ScenarioStub.readFromFile(it) }.getOrNull() }
            try {
                LifecycleHooks.afterLoadingStaticExamples(listOf(feature to stubs))
            } catch (e: Throwable) {
                failures++
                logger.log(e, "The examples of ${spec.path} were rejected")
            }

            logger.log("${external.size + inline.size} example(s) validated, $failures problem(s) found")
            return if (failures == 0) 0 else 1
        }

        private fun examplesOf(spec: File): List<File> {
            val dir = examplesDir ?: File(spec.absoluteFile.parentFile, "${spec.nameWithoutExtension}_examples")
            if (!dir.isDirectory) return emptyList()
            return dir.walkTopDown().filter { it.isFile && it.extension.lowercase() == "json" }.sortedBy { it.path }.toList()
        }
    }
}
