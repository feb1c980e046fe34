// Stand-in for the missing shared library: io.ralraro.core.config.v2.SpecExecutionConfig (written from its callers).
package io.ralraro.core.config.v2

import io.ralraro.core.config.ConfigPathMapper
import java.io.File

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.ResiliencyTestsConfig

/**
 * One entry of a source's provides/consumes (test/stub) list: a plain spec path, a group of specs with the
 * URL they are tested against or served on, or specs with their own settings.
 */
@JsonDeserialize(using = SpecExecutionConfigDeserializer::class)
sealed class SpecExecutionConfig {
    abstract fun specs(): List<String>

    /** The same specifications tested against [baseUrl], with [resiliencyTests] when it says which to run. */
    fun use(baseUrl: String, resiliencyTests: ResiliencyTestsConfig? = null): SpecExecutionConfig =
        if (resiliencyTests?.enable == null) ObjectValue.FullUrl(baseUrl, specs())
        else ConfigValue(specs(), "test", mapOf("baseUrl" to baseUrl, "resiliencyTests" to mapOf("enable" to resiliencyTests.enable.name)))

    /** The same entry with each specification path rewritten by [paths]. */
    fun mapPaths(paths: ConfigPathMapper, baseDirectory: File): SpecExecutionConfig {
        fun mapped(specs: List<String>) = specs.mapIndexed { i, spec -> paths.child("specs").child(i).map(spec, baseDirectory) }
        return when (this) {
            is StringValue -> StringValue(paths.map(value, baseDirectory))
            is ObjectValue.FullUrl -> copy(specs = mapped(specs))
            is ObjectValue.PartialUrl -> copy(specs = mapped(specs))
            is ConfigValue -> copy(specs = mapped(specs))
        }
    }

    /** The same specifications mocked on [port]. */
    fun use(port: Int): SpecExecutionConfig = ObjectValue.PartialUrl(port = port, specs = specs())

    data class StringValue(@get:JsonValue val value: String) : SpecExecutionConfig() {
        override fun specs(): List<String> = listOf(value)
    }

    sealed class ObjectValue : SpecExecutionConfig() {
        abstract val specs: List<String>
        override fun specs(): List<String> = specs

        data class FullUrl(val baseUrl: String, override val specs: List<String>) : ObjectValue()

        data class PartialUrl(
            val host: String? = null,
            val port: Int? = null,
            val basePath: String? = null,
            override val specs: List<String>
        ) : ObjectValue()
    }

    data class ConfigValue(
        val specs: List<String>,
        val type: String? = null,
        val config: Map<String, Any?> = emptyMap()
    ) : SpecExecutionConfig() {
        override fun specs(): List<String> = specs
    }
}

class SpecExecutionConfigDeserializer : JsonDeserializer<SpecExecutionConfig>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): SpecExecutionConfig {
        val node: JsonNode = parser.codec.readTree(parser)
        return fromNode(node)
    }

    companion object {
        private val mapper = ObjectMapper()

        fun fromNode(node: JsonNode): SpecExecutionConfig {
            if (node.isTextual) return SpecExecutionConfig.StringValue(node.asText())
            val specs = node["specs"]?.map { it.asText() } ?: emptyList()
            return when {
                node.has("config") || node.has("type") -> SpecExecutionConfig.ConfigValue(
                    specs = specs,
                    type = node["type"]?.asText(),
                    config = node["config"]?.let { mapper.convertValue(it, Map::class.java) }?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
                )
                node.has("baseUrl") -> SpecExecutionConfig.ObjectValue.FullUrl(node["baseUrl"].asText(), specs)
                else -> SpecExecutionConfig.ObjectValue.PartialUrl(
                    host = node["host"]?.asText(),
                    port = node["port"]?.asInt(),
                    basePath = node["basePath"]?.asText(),
                    specs = specs
                )
            }
        }
    }
}
