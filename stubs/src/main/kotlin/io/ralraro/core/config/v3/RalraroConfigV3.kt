// Stand-in for the missing shared library: io.ralraro.core.config.v3 (RalraroConfigV3, Components, Ralraro,
// ConcreteSettings, ContextDependentSettings, Proxy, ProxyConfigV3) and io.ralraro.core.config.v3.ralraro
// (Governance, Report, ReportFormat). Written from their callers; serialised with Jackson in the version 3 layout.
package io.ralraro.core.config.v3

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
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
    companion object {
        private val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()

        /** Reads a version 3 config from its JSON/YAML tree. */
        fun loadFrom(node: JsonNode): RalraroConfigV3 = mapper.treeToValue(node, RalraroConfigV3::class.java)
    }
}
