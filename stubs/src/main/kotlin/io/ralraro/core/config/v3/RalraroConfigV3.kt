// Stand-in for the missing shared library: io.ralraro.core.config.v3 (RalraroConfigV3, Components, Ralraro,
// ConcreteSettings, ContextDependentSettings, Proxy, ProxyConfigV3) and io.ralraro.core.config.v3.ralraro
// (Governance, Report, ReportFormat). Written from their callers; serialised with Jackson in the version 3 layout.
package io.ralraro.core.config.v3

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.config.ConfigPathMapper
import java.io.File
import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v3.components.runOptions.RunOptions
import io.ralraro.core.config.v3.components.services.CommonServiceConfig
import io.ralraro.core.config.v3.components.services.MockServiceConfig
import io.ralraro.core.config.v3.components.services.TestServiceConfig
import io.ralraro.core.config.v3.components.settings.MockSettings
import io.ralraro.core.config.v3.components.settings.TestSettings
import io.ralraro.core.config.v3.components.sources.SourceV3
import io.ralraro.core.config.v3.ralraro.Governance

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ConcreteSettings(
    val test: TestSettings? = null,
    val mock: MockSettings? = null
)

/** Settings whose test or mock part applies depending on where the service is used. */
typealias ContextDependentSettings = ConcreteSettings

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Ralraro(
    val governance: Governance? = null,
    val settings: RefOrValue<ConcreteSettings>? = null
)

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Components(
    val sources: Map<String, SourceV3>? = null,
    val services: Map<String, CommonServiceConfig<*, *>>? = null,
    val runOptions: Map<String, RunOptions>? = null,
    val settings: Map<String, ConcreteSettings>? = null
)

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ProxyConfigV3(
    val target: String,
    val baseUrl: String? = null,
    val timeoutInMilliseconds: Long? = null,
    val adapters: Map<String, Any?>? = null,
    val consumes: List<String>? = null,
    val https: HttpsConfiguration? = null,
    val outputDirectory: String? = null
)

@JsonInclude(JsonInclude.Include.NON_NULL)
data class Proxy(val proxy: ProxyConfigV3)

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class RalraroConfigV3(
    val version: RalraroConfigVersion = RalraroConfigVersion.VERSION_3,
    val ralraro: Ralraro? = null,
    val systemUnderTest: TestServiceConfig? = null,
    val dependencies: MockServiceConfig? = null,
    val proxies: List<Proxy>? = null,
    val components: Components? = null
) {
    /**
     * This config with every specification path (the entries of each "specs" list, or their
     * "path") rewritten by [paths], which is handed the place of each path in the tree.
     */
    fun mapPaths(paths: ConfigPathMapper, baseDirectory: File): RalraroConfigV3 {
        val tree = mapper.valueToTree<JsonNode>(this)
        fun walk(node: JsonNode, at: ConfigPathMapper, inSpecs: Boolean) {
            when (node) {
                is ObjectNode -> node.fieldNames().asSequence().toList().forEach { name ->
                    val child = node[name]
                    if (inSpecs && name == "path" && child.isTextual) node.put(name, at.child(name).map(child.asText(), baseDirectory))
                    else walk(child, at.child(name), inSpecs || name == "specs")
                }
                is ArrayNode -> for (i in 0 until node.size()) {
                    val child = node[i]
                    if (inSpecs && child.isTextual) node.set(i, TextNode(at.child(i).map(child.asText(), baseDirectory)))
                    else walk(child, at.child(i), inSpecs)
                }
                else -> Unit
            }
        }
        walk(tree, paths, false)
        return loadFrom(tree)
    }

    companion object {
        private val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()

        /** Reads a version 3 config from its JSON/YAML tree. */
        fun loadFrom(node: JsonNode): RalraroConfigV3 = mapper.treeToValue(node, RalraroConfigV3::class.java)
    }
}
