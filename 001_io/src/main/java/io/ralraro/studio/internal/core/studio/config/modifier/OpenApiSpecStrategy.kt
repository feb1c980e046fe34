/*
 * Adjusts a spec execution config for an OpenAPI spec that is either provided (tested against a
 * base URL) or consumed (mocked on a port). With no base URL or port, the spec is only added
 * through addSpec. Otherwise a ConfigValue has its inner config rebuilt by OpenAPITestConfig or
 * OpenAPIMockConfig, while any other config kind goes through its own use overload. Every path
 * returns a list that replaces the original entry.
 */
package io.ralraro.studio.internal.core.studio.config.modifier

import io.ralraro.core.ResiliencyTestSuite
import io.ralraro.core.ResiliencyTestsConfig
import io.ralraro.core.config.OpenAPIMockConfig
import io.ralraro.core.config.OpenAPITestConfig
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.util.SpecType

internal object OpenApiSpecStrategy : SpecStrategy {
    override val specType: SpecType = SpecType.OPENAPI

    override fun withProvidedSpec(config: SpecExecutionConfig, provided: ProvidedSpec): List<SpecExecutionConfig> {
        // A null base URL means no resiliency settings are applied; only the specification is
        // registered.
        if (provided.baseUrl == null) return config.addSpec(provided.specification)
        return when (config) {
            is SpecExecutionConfig.ConfigValue ->
                listOf(withBaseUrl(config, provided.baseUrl, provided.resiliencyTests))
            else -> listOf(config.use(provided.baseUrl, ResiliencyTestsConfig(provided.resiliencyTests)))
        }
    }

    override fun withConsumedSpec(config: SpecExecutionConfig, consumed: ConsumedSpec): List<SpecExecutionConfig> {
        if (consumed.port == null) return config.addSpec(consumed.specification)
        return when (config) {
            is SpecExecutionConfig.ConfigValue -> listOf(withPort(config, consumed.port.toInt()))
            else -> listOf(config.use(consumed.port.toInt()))
        }
    }

    private fun withBaseUrl(
        value: SpecExecutionConfig.ConfigValue,
        baseUrl: String,
        suite: ResiliencyTestSuite
    ): SpecExecutionConfig {
        val resiliencyConfig = ResiliencyTestsConfig(suite)
        // copy keeps every other field of the ConfigValue and replaces only its config.
        return value.copy(
            config = OpenAPITestConfig.updateWithBaseUrl(value.config, baseUrl, resiliencyConfig)
        )
    }

    /**
     * Mirrors withBaseUrl for the consumed side, but with no resiliency suite.
     */
    private fun withPort(value: SpecExecutionConfig.ConfigValue, port: Int): SpecExecutionConfig =
        value.copy(config = OpenAPIMockConfig.updateWithPort(value.config, port))
}
