/*
 * Turns an AsyncAPI spec into execution configs. A provided spec is simply appended. A consumed
 * spec is also appended unless it has a port, an async protocol and the in-memory broker flag;
 * then one config is built with the port written into the mock settings.
 */
package io.ralraro.studio.internal.core.studio.config.modifier

import io.ralraro.async.internal.client.config.AsyncMockConfig
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.util.SpecType

object AsyncApiSpecHandler : SpecStrategy {
    override val specType: SpecType = SpecType.ASYNC_API

    override fun withProvidedSpec(
        config: SpecExecutionConfig,
        spec: ProvidedSpec
    ): List<SpecExecutionConfig> {
        return SpecAppender.addSpec(config, spec.specification)
    }

    override fun withConsumedSpec(
        config: SpecExecutionConfig,
        spec: ConsumedSpec
    ): List<SpecExecutionConfig> {
        // All three conditions must hold for the mock config; if any one is missing, the spec
        // falls back to a plain append.
        if (spec.port == null || !spec.asyncInMemoryBroker || spec.asyncProtocol == null) {
            return SpecAppender.addSpec(config, spec.specification)
        }

        // Only a ConfigValue carries settings worth keeping; any other config starts from an empty
        // map.
        val existingSpecConfig = ((config as? SpecExecutionConfig.ConfigValue)?.config?: emptyMap())
        val updatedSpecConfig = AsyncMockConfig.updateWithPort(existingSpecConfig, spec.port, spec.asyncProtocol)
        val asyncSpecExecutionConfig = SpecExecutionConfig.ConfigValue(
            specs = config.specs(),
            type = SpecType.ASYNC_API.value,
            config = updatedSpecConfig
        )
        return listOf(asyncSpecExecutionConfig)
    }
}
