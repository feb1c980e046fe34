package io.ralraro.openapi.internal.example.support.fix

// Program class missing from the parts: io.ralraro.openapi.internal.example.support.fix.ExampleGenerator
// (written from its callers).
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.pattern.ContractException
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * One generated (or already present) example file. A file that existed before is kept as it is and
 * needs validation against the current contract; a freshly generated one does not.
 */
data class GeneratedExampleFile(
    val filePath: String,
    val exampleFile: ExampleFromFile?,
    val needsValidation: Boolean,
)

/**
 * Generates external examples for one operation response of a contract into the examples
 * directory: a single example, or one per matching variant in bulk mode. Files already present
 * are kept.
 */
class ExampleGenerator(
    private val exampleModule: ExampleModule,
    private val exampleGenerationMode: ExampleGenerationMode = ExampleGenerationMode.CLI,
    private val canUseCurl: Boolean = false,
    private val examplesDirectory: File? = null,
) {
    /** Examples cannot be written for any scenario while the examples directory is read-only. */
    fun appliesTo(feature: Feature, scenario: Scenario): Boolean {
        val directory = directoryFor(feature)
        return directory.exists() && !directory.canWrite()
    }

    fun generate(
        method: String,
        path: String,
        feature: Feature,
        file: File,
        testStatus: Int,
        testBulk: Boolean,
        testRequestContentType: String?,
        testResponseContentType: String?,
        isNegative: Boolean,
    ): Pair<List<Scenario>, List<GeneratedExampleFile>> {
        val matching = feature.scenarios.filter { scenario ->
            scenario.method.equals(method, ignoreCase = true) &&
                (scenario.path == path || convertPathParameterStyle(scenario.path) == path) &&
                scenario.status == testStatus &&
                (testRequestContentType == null || scenario.requestContentType == testRequestContentType) &&
                (testResponseContentType == null || scenario.responseContentType == testResponseContentType)
        }
        if (matching.isEmpty()) {
            throw ContractException("No operation found for $method $path with response status $testStatus in ${file.name}")
        }
        val scenarios = if (testBulk) matching else matching.take(1)
        val directory = examplesDirectory ?: exampleModule.getFirstExampleDir(file)
        directory.mkdirs()

        val generated = scenarios.mapIndexed { index, scenario ->
            val exampleFile = directory.resolve(fileNameOf(scenario, if (testBulk) index else null))
            if (exampleFile.exists()) {
                GeneratedExampleFile(exampleFile.path, null, needsValidation = true)
            } else {
                val stub = ScenarioStub(
                    request = scenario.generateHttpRequest(),
                    response = scenario.generateHttpResponse(),
                    name = exampleFile.nameWithoutExtension,
                )
                exampleFile.writeText(stub.toJSON().toStringLiteral())
                GeneratedExampleFile(exampleFile.path, ExampleFromFile(stub, exampleFile), needsValidation = false)
            }
        }
        return scenarios to generated
    }

    /** Nothing is held beyond the instance; kept for callers that release cached generators. */
    fun dispose() {}

    private fun directoryFor(feature: Feature): File =
        examplesDirectory ?: exampleModule.getFirstExampleDir(File(feature.path))

    private fun fileNameOf(scenario: Scenario, variant: Int?): String {
        val path = scenario.path.replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_').ifEmpty { "root" }
        val suffix = variant?.let { "_${it + 1}" } ?: ""
        return "${path}_${scenario.method.uppercase()}_${scenario.status}$suffix.json"
    }
}
