// Stand-in for the missing shared library: io.ralraro.core.config.toRalraroConfig (written from its callers).
package io.ralraro.core.config

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Source
import io.ralraro.core.SourceProvider
import io.ralraro.core.config.v2.SpecExecutionConfigDeserializer
import java.io.File

internal val yamlConfigMapper: ObjectMapper = ObjectMapper(YAMLFactory()).registerKotlinModule()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
internal val jsonConfigMapper: ObjectMapper = ObjectMapper().registerKotlinModule()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

internal fun configMapperFor(file: File): ObjectMapper =
    if (file.extension.equals("json", ignoreCase = true)) jsonConfigMapper else yamlConfigMapper

/** Reads a ralraro config file (YAML or JSON; version 1, 2 or 3) into the model the program uses. */
fun File.toRalraroConfig(): RalraroConfig {
    val tree = configMapperFor(this).readTree(this) ?: JsonNodeFactory.instance.objectNode()
    return configFromTree(tree, this.absoluteFile.parentFile)
}

@JvmName("toRalraroConfigOf")
fun toRalraroConfig(file: File): RalraroConfig = file.toRalraroConfig()

internal fun configFromTree(tree: JsonNode, baseDirectory: File?): RalraroConfig {
    val version = versionOf(tree)
    val common = (tree as? ObjectNode)?.deepCopy() ?: JsonNodeFactory.instance.objectNode()
    val sources: List<Source> = when (version) {
        RalraroConfigVersion.VERSION_2 -> common.remove("contracts")?.map(::v2Source).orEmpty()
        RalraroConfigVersion.VERSION_3 -> emptyList()
        else -> common.remove("sources")?.map(::v1Source).orEmpty()
    }
    val v3 = if (version == RalraroConfigVersion.VERSION_3) V3ConfigReader(tree) else null
    listOf("version", "contracts", "sources", "systemUnderTest", "dependencies", "components", "ralraro", "proxies").forEach { common.remove(it) }
    val base = jsonConfigMapper.treeToValue(common, RalraroConfig::class.java)
    return base.copy(
        sources = sources + v3?.sources().orEmpty(),
        version = version,
        report = base.report ?: v3?.report(),
        test = base.test ?: v3?.test(),
        specConfigs = v3?.specConfigs().orEmpty(),
        baseDirectory = baseDirectory
    )
}

internal fun versionOf(tree: JsonNode): RalraroConfigVersion {
    val node = tree["version"] ?: return RalraroConfigVersion.VERSION_1
    val number = if (node.isNumber) node.asInt() else node.asText().toIntOrNull() ?: 0
    return RalraroConfigVersion.getByValue(number) ?: RalraroConfigVersion.VERSION_1
}

private fun specList(node: JsonNode?) = (node as? ArrayNode)?.map { SpecExecutionConfigDeserializer.fromNode(it) }

private fun v1Source(node: JsonNode): Source = Source(
    provider = node["provider"]?.asText()?.let { runCatching { SourceProvider.valueOf(it) }.getOrNull() } ?: SourceProvider.filesystem,
    repository = node["repository"]?.asText(),
    branch = node["branch"]?.asText(),
    test = specList(node["test"]),
    stub = specList(node["stub"] ?: node["mock"]),
    directory = node["directory"]?.asText(),
    matchBranch = node["matchBranch"]?.asBoolean()
)

private fun v2Source(node: JsonNode): Source {
    val git = node["git"]
    val filesystem = node["filesystem"]
    return Source(
        provider = if (git != null) SourceProvider.git else SourceProvider.filesystem,
        repository = git?.get("url")?.asText(),
        branch = git?.get("branch")?.asText(),
        test = specList(node["provides"]),
        stub = specList(node["consumes"]),
        directory = filesystem?.get("directory")?.asText(),
        matchBranch = git?.get("matchBranch")?.asBoolean()
    )
}
