package io.ralraro.openapi.features.engine.examples.tools.dictionary

// Program class missing from the parts:
// io.ralraro.openapi.features.engine.examples.tools.dictionary.DictionaryBuilder (written from its callers).
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub
import java.io.File

/**
 * Collects the values of the external examples of a specification into a dictionary keyed by
 * lookup path: the schema name of a request or response body followed by the keys within it
 * ("Pet.name", "Pet.tags[*]"). Entries of the injected (base) dictionary are kept as they are.
 */
class DictionaryBuilder(
    private val injectedDictionary: Map<String, Value> = emptyMap(),
    private val exampleModule: ExampleModule,
) {
    fun build(feature: Feature, examplesDir: File?, specFile: File): Map<String, Value> {
        val directories = examplesDir?.let { listOf(it) } ?: exampleModule.getExamplesDirPaths(specFile)
        val files = directories.filter { it.isDirectory }.flatMap { dir ->
            dir.walkTopDown().filter { it.isFile && it.extension == "json" }.sortedBy { it.path }.toList()
        }
        val collected = linkedMapOf<String, Value>()
        files.forEach { file ->
            val stub = runCatching { ScenarioStub.readFromFile(file) }.getOrElse {
                logger.log("Skipping ${file.path}: ${it.message}")
                return@forEach
            }
            val scenario = feature.scenarios.firstOrNull {
                it.identifierMatchesRequest(stub.requestElsePartialRequest(), stub.responseElsePartialResponse())
            } ?: return@forEach
            collect(scenario, scenario.httpRequestPattern.body, stub.requestElsePartialRequest().body, collected)
            collect(scenario, scenario.httpResponsePattern.body, stub.responseElsePartialResponse().body, collected)
        }
        return injectedDictionary + collected.filterKeys { it !in injectedDictionary }
    }

    private fun collect(scenario: Scenario, bodyPattern: Pattern, body: Value, into: MutableMap<String, Value>) {
        val schemaName = (bodyPattern.typeAlias ?: runCatching { resolvedHop(bodyPattern, scenario.resolver).typeAlias }.getOrNull())
            ?.removePrefix("(")?.removeSuffix(")")?.trim()?.takeIf { it.isNotEmpty() } ?: return
        flatten(schemaName, body, into)
    }

    private fun flatten(path: String, value: Value, into: MutableMap<String, Value>) {
        when (value) {
            is JSONObjectValue -> value.jsonObject.forEach { (key, nested) -> flatten("$path.$key", nested, into) }
            is JSONArrayValue -> value.list.firstOrNull()?.let { flatten("$path[*]", it, into) }
            else -> into.putIfAbsent(path, value)
        }
    }
}
