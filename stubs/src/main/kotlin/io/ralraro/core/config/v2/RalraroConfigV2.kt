// Stand-in for the missing shared library: io.ralraro.core.config.v2.RalraroConfigV2, ContractConfig (written
// from their callers), and the version 2 to version 3 transformation.
package io.ralraro.core.config.v2

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.ProxyConfig
import io.ralraro.core.ReportConfigurationDetails
import io.ralraro.core.StubConfiguration
import io.ralraro.core.TestConfiguration
import io.ralraro.core.VirtualServiceConfiguration
import io.ralraro.core.config.ConfigPathMapper
import io.ralraro.core.config.RalraroConfigVersion
import java.io.File

/** One source of a version 2 config with the specifications it provides (tested) and consumes (mocked). */
@JsonSerialize(using = ContractConfigSerializer::class)
@JsonDeserialize(using = ContractConfigDeserializer::class)
data class ContractConfig(
    val contractSource: ContractSource? = null,
    val provides: List<SpecExecutionConfig>? = null,
    val consumes: List<SpecExecutionConfig>? = null
) {
    sealed interface ContractSource

    data class FileSystemContractSource(val directory: String = ".") : ContractSource

    data class GitContractSource(val url: String, val branch: String? = null, val matchBranch: Boolean? = null) : ContractSource
}

private val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()

class ContractConfigSerializer : JsonSerializer<ContractConfig>() {
    override fun serialize(value: ContractConfig, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeTree(contractToNode(value, ConfigPathMapper.Identity))
    }
}

class ContractConfigDeserializer : JsonDeserializer<ContractConfig>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ContractConfig {
        val node: JsonNode = p.codec.readTree(p)
        val git = node["git"]
        val source = when {
            git != null -> ContractConfig.GitContractSource(git["url"]?.asText().orEmpty(), git["branch"]?.asText(), git["matchBranch"]?.asBoolean())
            node["filesystem"] != null -> ContractConfig.FileSystemContractSource(node["filesystem"]["directory"]?.asText() ?: ".")
            else -> null
        }
        fun specs(name: String) = node[name]?.map { SpecExecutionConfigDeserializer.fromNode(it) }
        return ContractConfig(source, specs("provides"), specs("consumes"))
    }
}

internal fun specToNode(spec: SpecExecutionConfig, paths: ConfigPathMapper, base: File): JsonNode {
    val tree: JsonNode = mapper.valueToTree(spec)
    if (tree.isTextual) return JsonNodeFactory.instance.textNode(paths.map(tree.asText(), base))
    (tree as? ObjectNode)?.get("specs")?.let { specsNode ->
        tree.set<JsonNode>("specs", mapper.valueToTree(specsNode.mapIndexed { i, it -> paths.child("specs").child(i).map(it.asText(), base) }))
    }
    return tree
}

internal fun contractToNode(contract: ContractConfig, paths: ConfigPathMapper, base: File = File(".")): ObjectNode {
    val node = JsonNodeFactory.instance.objectNode()
    when (val source = contract.contractSource) {
        is ContractConfig.FileSystemContractSource -> node.putObject("filesystem").put("directory", source.directory)
        is ContractConfig.GitContractSource -> node.putObject("git").apply {
            put("url", source.url)
            source.branch?.let { put("branch", it) }
            source.matchBranch?.let { put("matchBranch", it) }
        }
        null -> {}
    }
    contract.provides?.let { list -> node.putArray("provides").addAll(list.mapIndexed { i, it -> specToNode(it, paths.child("provides").child(i), base) }) }
    contract.consumes?.let { list -> node.putArray("consumes").addAll(list.mapIndexed { i, it -> specToNode(it, paths.child("consumes").child(i), base) }) }
    return node
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class RalraroConfigV2(
    val version: RalraroConfigVersion = RalraroConfigVersion.VERSION_2,
    val contracts: List<ContractConfig> = emptyList(),
    val test: TestConfiguration? = null,
    val stub: StubConfiguration? = null,
    val virtualService: VirtualServiceConfiguration? = null,
    val report: ReportConfigurationDetails? = null,
    val proxy: ProxyConfig? = null,
    val examples: List<String>? = null
) {
    /**
     * This config as a version 3 tree: each contract's source becomes a component source, what it
     * provides becomes the system under test and what it consumes a dependency. [paths] rewrites the
     * specification paths on the way.
     */
    fun transform(paths: ConfigPathMapper?, baseDirectory: File = File(".")): JsonNode {
        val pathMapper = paths ?: ConfigPathMapper.Identity
        val root = JsonNodeFactory.instance.objectNode().put("version", 3)
        val components = JsonNodeFactory.instance.objectNode()
        val sources = components.putObject("sources")
        val services = components.putObject("services")
        val runOptions = components.putObject("runOptions")
        val testDefinitions = JsonNodeFactory.instance.arrayNode()
        val dependencies = JsonNodeFactory.instance.arrayNode()
        contracts.forEachIndexed { index, contract ->
            val sourceName = "source${index + 1}"
            val sourceNode = contractToNode(contract.copy(provides = null, consumes = null), pathMapper)
            sources.set<JsonNode>(sourceName, sourceNode)
            contract.provides.orEmpty().forEachIndexed { i, spec ->
                val specs = specToNode(spec, pathMapper.child("contracts").child(index).child("provides").child(i), baseDirectory)
                testDefinitions.addObject().putObject("definition").apply {
                    putObject("source").put("\$ref", "#/components/sources/$sourceName")
                    set<JsonNode>("specs", if (specs.isTextual) JsonNodeFactory.instance.arrayNode().add(specs) else specs["specs"])
                }
                if (spec is SpecExecutionConfig.ObjectValue.FullUrl) {
                    runOptions.putObject("systemUnderTest").putObject("openapi").put("type", "test").put("baseUrl", spec.baseUrl)
                }
            }
            contract.consumes.orEmpty().forEachIndexed { i, spec ->
                val name = "$sourceName-dependency${i + 1}"
                val specs = specToNode(spec, pathMapper.child("contracts").child(index).child("consumes").child(i), baseDirectory)
                val service = services.putObject(name)
                service.putArray("definitions").addObject().putObject("definition").apply {
                    putObject("source").put("\$ref", "#/components/sources/$sourceName")
                    set<JsonNode>("specs", if (specs.isTextual) JsonNodeFactory.instance.arrayNode().add(specs) else specs["specs"])
                }
                val options = when (spec) {
                    is SpecExecutionConfig.ObjectValue.PartialUrl -> JsonNodeFactory.instance.objectNode().put("type", "mock").apply {
                        spec.host?.let { put("host", it) }
                        spec.port?.let { put("port", it) }
                    }
                    is SpecExecutionConfig.ObjectValue.FullUrl -> JsonNodeFactory.instance.objectNode().put("type", "mock").put("baseUrl", spec.baseUrl)
                    else -> null
                }
                options?.let { service.putObject("runOptions").set<JsonNode>("openapi", it) }
                dependencies.addObject().putObject("service").put("\$ref", "#/components/services/$name")
            }
        }
        if (testDefinitions.size() > 0) {
            services.putObject("systemUnderTest").apply {
                set<JsonNode>("definitions", testDefinitions)
                if (runOptions.has("systemUnderTest")) putObject("runOptions").put("\$ref", "#/components/runOptions/systemUnderTest")
            }
            root.putObject("systemUnderTest").putObject("service").put("\$ref", "#/components/services/systemUnderTest")
        }
        if (dependencies.size() > 0) root.putObject("dependencies").set<JsonNode>("services", dependencies)
        proxy?.let { root.putArray("proxies").addObject().set<JsonNode>("proxy", mapper.valueToTree(it)) }
        root.set<JsonNode>("components", components)
        return root
    }

    /**
     * This config with every specification path rewritten by [paths]; the mapper is handed the
     * place of each path (contracts, index, provides/consumes, index[, specs, index]).
     */
    fun mapPaths(paths: ConfigPathMapper, baseDirectory: File): RalraroConfigV2 =
        copy(contracts = contracts.mapIndexed { index, contract ->
            val at = paths.child("contracts").child(index)
            contract.copy(
                provides = contract.provides?.mapIndexed { i, spec -> spec.mapPaths(at.child("provides").child(i), baseDirectory) },
                consumes = contract.consumes?.mapIndexed { i, spec -> spec.mapPaths(at.child("consumes").child(i), baseDirectory) }
            )
        })

    companion object {
        fun loadFrom(node: JsonNode): RalraroConfigV2 = mapper.treeToValue(node, RalraroConfigV2::class.java)
    }
}
