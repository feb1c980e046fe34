package io.ralraro.openapi.example.tools.fix.impl

// Program class missing from the parts: io.ralraro.openapi.example.tools.fix.impl.ExampleGenerator
// (written from its callers).
import io.ralraro.core.FlagsBased
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * Writes one external example file per operation of a specification, with a request and a
 * response generated from it: by default for the first 2xx response of each operation, with
 * [extensive] for every response. Existing files are kept.
 */
class ExampleGenerator(
    private val exampleModule: ExampleModule,
    private val extensive: Boolean = false,
    private val lenient: Boolean = false,
) {
    fun generate(specFile: File, scenarioFilter: ScenarioFilter, onlyMandatoryKeysInPayload: Boolean): List<File> {
        val feature = parseContractFileToFeature(specFile, lenient = lenient)
        val scenarios = scenarioFilter.filter(feature.scenarios).let { filtered ->
            if (extensive) filtered
            else filtered.filter { it.status in 200..299 }.distinctBy { "${it.method} ${it.path}" }
        }
        val flags = FlagsBased(allPatternsAreMandatory = !onlyMandatoryKeysInPayload)
        val directory = exampleModule.getFirstExampleDir(specFile)
        directory.mkdirs()

        return scenarios.map { scenario ->
            val file = directory.resolve(fileNameOf(scenario))
            if (file.exists()) {
                logger.log("Example exists for ${scenario.method} ${scenario.path} ${scenario.status}: ${file.path}")
            } else {
                val request = scenario.generateHttpRequest(flags)
                val response = scenario.generateHttpResponse(flags)
                // Generation fills in optional keys; with only mandatory keys they are taken out again, as `examples transform` does.
                fun Pattern.payload(body: Value): Value = if (onlyMandatoryKeysInPayload) eliminateOptionalKey(body, scenario.resolver) else body
                val stub = ScenarioStub(
                    request = request.copy(body = scenario.httpRequestPattern.body.payload(request.body)),
                    response = response.copy(body = scenario.httpResponsePattern.body.payload(response.body)),
                    name = file.nameWithoutExtension,
                )
                file.writeText(stub.toJSON().toStringLiteral())
                logger.log("Created example for ${scenario.method} ${scenario.path} ${scenario.status}: ${file.path}")
            }
            file
        }
    }

    private fun fileNameOf(scenario: Scenario): String {
        val path = scenario.path.replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_').ifEmpty { "root" }
        return "${path}_${scenario.method.uppercase()}_${scenario.status}.json"
    }
}
