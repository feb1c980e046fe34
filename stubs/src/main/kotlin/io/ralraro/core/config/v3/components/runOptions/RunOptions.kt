// Stand-in for the missing shared library: io.ralraro.core.config.v3.components.runOptions (run options of a
// version 3 config: RunOptionType, IRunOptions, IRunOptionSpecification, RunOptions, MockRunOptions,
// TestRunOptions, ContextDependentRunOptions, OpenApi/AsyncApi/Arazzo/Wsdl test and mock configs, and the
// per-specification option types). Written from their callers.
package io.ralraro.core.config.v3.components.runOptions

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.net.URI

enum class RunOptionType(@get:JsonValue val value: String) {
    TEST("test"),
    MOCK("mock"),
    STATEFUL_MOCK("stateful-mock")
}

/** Options of one protocol for a test or mock run. */
interface IRunOptions {
    val type: RunOptionType?
    val config: Map<String, Any>
}

/** Options given to one specification inside a protocol's run options. */
interface IRunOptionSpecification {
    val config: Map<String, Any>

    /** scheme://host:port the specification is served on or tested against, if it says so. */
    fun getServerOrigin(defaultHost: String): String? = null
}

private fun origin(baseUrl: String?, host: String?, port: Int?, defaultHost: String): String? {
    baseUrl?.let { url -> return runCatching { URI(url) }.getOrNull()?.let { "${it.scheme}://${it.host}:${if (it.port == -1) (if (it.scheme == "https") 443 else 80) else it.port}" } }
    return port?.let { "http://${host ?: defaultHost}:$it" }
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class OpenApiRunOptionsSpecifications(val spec: Value) : IRunOptionSpecification {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Value(
        val id: String,
        val baseUrl: String? = null,
        val host: String? = null,
        val port: Int? = null,
        val config: Map<String, Any> = emptyMap()
    )

    override val config: Map<String, Any> @JsonIgnore get() = spec.config
    override fun getServerOrigin(defaultHost: String): String? = origin(spec.baseUrl, spec.host, spec.port, defaultHost)
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class WsdlRunOptionsSpecifications(val spec: OpenApiRunOptionsSpecifications.Value) : IRunOptionSpecification {
    override val config: Map<String, Any> @JsonIgnore get() = spec.config
    override fun getServerOrigin(defaultHost: String): String? = origin(spec.baseUrl, spec.host, spec.port, defaultHost)
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class RunOptionsSpecifications(val spec: Value) : IRunOptionSpecification {
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Value(val id: String, val config: Map<String, Any> = emptyMap()) {
        fun withConfig(config: Map<String, Any>): Value = copy(config = config)
    }

    override val config: Map<String, Any> @JsonIgnore get() = spec.config
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class OpenApiTestConfig(
    override val type: RunOptionType? = RunOptionType.TEST,
    val baseUrl: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val filter: String? = null,
    val specs: List<OpenApiRunOptionsSpecifications>? = null,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY) override val config: Map<String, Any> = emptyMap()
) : IRunOptions

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class OpenApiMockConfig(
    override val type: RunOptionType? = RunOptionType.MOCK,
    val baseUrl: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val filter: String? = null,
    val specs: List<OpenApiRunOptionsSpecifications>? = null,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY) override val config: Map<String, Any> = emptyMap()
) : IRunOptions

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class WsdlMockConfig(
    override val type: RunOptionType? = RunOptionType.MOCK,
    val baseUrl: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val specs: List<WsdlRunOptionsSpecifications>? = null,
    @get:JsonInclude(JsonInclude.Include.NON_EMPTY) override val config: Map<String, Any> = emptyMap()
) : IRunOptions

/** Reads run options written as "type", "specs" and free-form settings beside them. */
internal abstract class MapRunOptionsDeserializer<T : IRunOptions>(
    private val create: (RunOptionType?, List<RunOptionsSpecifications>?, Map<String, Any>) -> T
) : JsonDeserializer<T>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
        val node: JsonNode = p.codec.readTree(p)
        val type = node["type"]?.asText()?.let { text -> RunOptionType.entries.firstOrNull { it.value == text } }
        val specs = node["specs"]?.map { mapper.treeToValue(it, RunOptionsSpecifications::class.java) }
        @Suppress("UNCHECKED_CAST")
        val config = (mapper.convertValue(node, Map::class.java) as Map<String, Any>) - setOf("type", "specs")
        return create(type, specs, config)
    }

    companion object {
        val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()
    }
}

internal class AsyncApiMockConfigDeserializer : MapRunOptionsDeserializer<AsyncApiMockConfig>(::AsyncApiMockConfig)
internal class AsyncApiTestConfigDeserializer : MapRunOptionsDeserializer<AsyncApiTestConfig>(::AsyncApiTestConfig)
internal class ArazzoMockConfigDeserializer : MapRunOptionsDeserializer<ArazzoMockConfig>(::ArazzoMockConfig)
internal class ArazzoTestConfigDeserializer : MapRunOptionsDeserializer<ArazzoTestConfig>(::ArazzoTestConfig)

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = AsyncApiMockConfigDeserializer::class)
data class AsyncApiMockConfig(
    override val type: RunOptionType? = RunOptionType.MOCK,
    val specs: List<RunOptionsSpecifications>? = null,
    @get:JsonIgnore override val config: Map<String, Any> = emptyMap()
) : IRunOptions {
    @JsonAnyGetter
    fun settings(): Map<String, Any> = config

    fun withConfig(config: Map<String, Any>): AsyncApiMockConfig = copy(config = config)
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = AsyncApiTestConfigDeserializer::class)
data class AsyncApiTestConfig(
    override val type: RunOptionType? = RunOptionType.TEST,
    val specs: List<RunOptionsSpecifications>? = null,
    @get:JsonIgnore override val config: Map<String, Any> = emptyMap()
) : IRunOptions {
    @JsonAnyGetter
    fun settings(): Map<String, Any> = config

    fun withConfig(config: Map<String, Any>): AsyncApiTestConfig = copy(config = config)
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = ArazzoMockConfigDeserializer::class)
data class ArazzoMockConfig(
    override val type: RunOptionType? = RunOptionType.MOCK,
    val specs: List<RunOptionsSpecifications>? = null,
    @get:JsonIgnore override val config: Map<String, Any> = emptyMap()
) : IRunOptions {
    @JsonAnyGetter
    fun settings(): Map<String, Any> = config

    fun withConfig(config: Map<String, Any>): ArazzoMockConfig = copy(config = config)
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(using = ArazzoTestConfigDeserializer::class)
data class ArazzoTestConfig(
    override val type: RunOptionType? = RunOptionType.TEST,
    val specs: List<RunOptionsSpecifications>? = null,
    @get:JsonIgnore override val config: Map<String, Any> = emptyMap()
) : IRunOptions {
    @JsonAnyGetter
    fun settings(): Map<String, Any> = config

    fun withConfig(config: Map<String, Any>): ArazzoTestConfig = copy(config = config)
}

/** The run options of a service: one entry per protocol. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
open class RunOptions(
    @get:JsonIgnore val openApiOptions: IRunOptions? = null,
    @get:JsonProperty("asyncapi") val asyncApi: IRunOptions? = null,
    @get:JsonProperty("arazzo") val arazzoOptions: IRunOptions? = null
) {
    @get:JsonProperty("openapi")
    val openapiValue: IRunOptions? get() = openApiOptions

    companion object {
        /** Reads each protocol's options as its mock config when its type says mock, else as its test config. */
        @JvmStatic
        @JsonCreator
        fun from(@JsonProperty("openapi") openapi: JsonNode?, @JsonProperty("asyncapi") asyncapi: JsonNode?, @JsonProperty("arazzo") arazzo: JsonNode?): RunOptions {
            fun <T : IRunOptions> read(node: JsonNode?, mock: Class<out T>, test: Class<out T>): T? =
                node?.let { MapRunOptionsDeserializer.mapper.treeToValue(it, if (it["type"]?.asText() in setOf("mock", "stateful-mock")) mock else test) }
            return RunOptions(read(openapi, OpenApiMockConfig::class.java, OpenApiTestConfig::class.java), read(asyncapi, AsyncApiMockConfig::class.java, AsyncApiTestConfig::class.java), read(arazzo, ArazzoMockConfig::class.java, ArazzoTestConfig::class.java))
        }
    }
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class TestRunOptions(
    val openapi: OpenApiTestConfig? = null,
    val asyncapi: AsyncApiTestConfig? = null,
    val arazzo: ArazzoTestConfig? = null
)

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class MockRunOptions(
    val openapi: OpenApiMockConfig? = null,
    val asyncapi: AsyncApiMockConfig? = null,
    val arazzo: ArazzoMockConfig? = null,
    val wsdl: WsdlMockConfig? = null
)

/** Run options whose kind (test or mock) depends on where the service is used. */
typealias ContextDependentRunOptions = RunOptions
