// Stand-in for the missing shared library: reading of version 3 config files into io.ralraro.core.RalraroConfig.
package io.ralraro.core.config

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.core.RalraroConfig
import io.ralraro.core.ReportConfigurationDetails
import io.ralraro.core.ReportFormatter
import io.ralraro.core.ReportFormatterType
import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.ResiliencyTestsConfig
import io.ralraro.core.Source
import io.ralraro.core.SourceProvider
import io.ralraro.core.TestConfiguration
import io.ralraro.core.config.v2.SpecExecutionConfig

/**
 * Maps a version 3 config (systemUnderTest, dependencies, components with "$ref" links) onto sources:
 * the system under test gives the tested specifications, the dependencies the mocked ones.
 */
internal class V3ConfigReader(private val root: JsonNode) {
    /** The node a "$ref" points to, with the keys written beside the "$ref" overriding its own. */
    private fun resolve(node: JsonNode?): JsonNode? {
        val target = follow(node) ?: return null
        if (node == null || !node.has("\$ref") || node.size() == 1 || target !is com.fasterxml.jackson.databind.node.ObjectNode) return target
        return target.deepCopy().also { merged -> node.fields().forEach { (key, value) -> if (key != "\$ref") merged.set<JsonNode>(key, value) } }
    }

    private fun follow(node: JsonNode?): JsonNode? {
        var current = node ?: return null
        var depth = 0
        while (current.has("\$ref") && depth++ < 10) {
            val ref = current["\$ref"].asText()
            if (!ref.startsWith("#/")) return current
            current = ref.removePrefix("#/").split('/').fold(root as JsonNode?) { acc, part -> acc?.get(part) } ?: return null
        }
        return current
    }

    fun sources(): List<Source> =
        services(root["systemUnderTest"]).flatMap { sourcesOf(it, test = true) } +
            services(root["dependencies"]).flatMap { sourcesOf(it, test = false) }

    private fun services(section: JsonNode?): List<JsonNode> {
        val resolved = resolve(section) ?: return emptyList()
        val services = resolved["services"]
        return when {
            services != null && services.isArray -> services.mapNotNull { resolve(it["service"] ?: it) }
            resolved.has("service") -> listOfNotNull(resolve(resolved["service"]))
            else -> emptyList()
        }
    }

    private fun sourcesOf(service: JsonNode, test: Boolean): List<Source> {
        val runOptions = resolve(service["runOptions"])
        val definitions = service["definitions"]?.toList().orEmpty()
        return definitions.mapNotNull { definitionNode ->
            val definition = resolve(definitionNode["definition"] ?: definitionNode) ?: return@mapNotNull null
            val source = resolve(definition["source"]) ?: return@mapNotNull null
            val specNodes = definition["specs"]?.map { spec -> resolve(spec) ?: spec }.orEmpty()
            val specs = specNodes.map { if (it.isTextual) it.asText() else it["path"]?.asText() ?: it["spec"]?.get("path")?.asText().orEmpty() }
            val executions = executionsFor(specs, runOptions, specNodes.map { (it["spec"] ?: it)["id"]?.asText() })
            val git = source["git"]
            Source(
                provider = if (git != null) SourceProvider.git else SourceProvider.filesystem,
                repository = git?.get("url")?.asText(),
                branch = git?.get("branch")?.asText(),
                directory = source["filesystem"]?.get("directory")?.asText(),
                test = if (test) executions else null,
                stub = if (test) null else executions
            )
        }
    }

    private fun executionsFor(specs: List<String>, runOptions: JsonNode?, ids: List<String?>): List<SpecExecutionConfig> {
        val openapi = runOptions?.let { resolve(it["openapi"]) }
        val baseUrl = openapi?.get("baseUrl")?.asText()
        val port = openapi?.get("port")?.asInt()
        // Run options may give a base URL per specification id: specs: [{spec: {id, baseUrl}}].
        val baseUrlById = openapi?.get("specs")?.map { (resolve(it) ?: it).let { spec -> spec["spec"] ?: spec } }
            ?.filter { it.has("id") && it.has("baseUrl") }?.associate { it["id"].asText() to it["baseUrl"].asText() }.orEmpty()
        // A specification's own base URL wins; the others share the run options' base URL or port.
        val shared = specs.filterIndexed { i, _ -> baseUrlById[ids[i]] == null }
        return specs.zip(ids).mapNotNull { (spec, id) -> baseUrlById[id]?.let { SpecExecutionConfig.ObjectValue.FullUrl(it, listOf(spec)) } } + when {
            shared.isEmpty() -> emptyList()
            baseUrl != null -> listOf(SpecExecutionConfig.ObjectValue.FullUrl(baseUrl, shared))
            port != null -> listOf(SpecExecutionConfig.ObjectValue.PartialUrl(openapi["host"]?.asText(), port, null, shared))
            else -> shared.map { SpecExecutionConfig.StringValue(it) }
        }
    }

    /** Per-specification settings from the run options of each protocol (asyncapi, protobuf, graphql...). */
    fun specConfigs(): List<RalraroConfig.SpecConfigEntry> {
        val entries = mutableListOf<RalraroConfig.SpecConfigEntry>()
        listOf(true to root["systemUnderTest"], false to root["dependencies"]).forEach { (test, section) ->
            services(section).forEach { service ->
                val runOptions = resolve(service["runOptions"]) ?: return@forEach
                val specs = service["definitions"]?.flatMap { d -> resolve(d["definition"] ?: d)?.get("specs")?.map { s -> (resolve(s) ?: s).let { if (it.isTextual) it.asText() else it["path"]?.asText().orEmpty() } }.orEmpty() }.orEmpty()
                runOptions.fields().forEach { (protocol, options) ->
                    val resolved = resolve(options) ?: return@forEach
                    @Suppress("UNCHECKED_CAST")
                    val config = (jsonConfigMapper.convertValue(resolved, Map::class.java) as Map<String, Any?>)
                    specs.forEach { entries += RalraroConfig.SpecConfigEntry(it, protocol, test, config) }
                }
            }
        }
        return entries
    }

    /**
     * The resiliency tests of the system under test's own settings (its test settings, or the test part of
     * settings that a "$ref" into components.settings gives), else of ralraro.settings.test.
     */
    fun test(): TestConfiguration? {
        val own = services(root["systemUnderTest"]).firstNotNullOfOrNull { service -> resolve(service["settings"])?.let { it["resiliencyTests"] ?: it["test"]?.get("resiliencyTests") } }
        val suite = own ?: resolve(root["ralraro"]?.get("settings"))?.get("test")?.get("resiliencyTests") ?: return null
        return TestConfiguration(resiliencyTests = ResiliencyTestsConfig(ResiliencyTestSuite.valueOf(suite.asText())))
    }

    fun report(): ReportConfigurationDetails? {
        val report = resolve(root["ralraro"]?.get("governance")?.get("report")) ?: return null
        val formats = report["formats"]?.mapNotNull { format -> ReportFormatterType.entries.firstOrNull { it.name.equals(format.asText(), ignoreCase = true) } }.orEmpty()
        val outputDirectory = report["outputDirectory"]?.asText()
        // With no formats, the output directory is still kept (in a formatter of no type).
        val formatters = formats.map { ReportFormatter(type = it, outputDirectory = outputDirectory) }
            .ifEmpty { listOfNotNull(outputDirectory?.let { ReportFormatter(outputDirectory = it) }) }
        return ReportConfigurationDetails(formatters = formatters)
    }
}
