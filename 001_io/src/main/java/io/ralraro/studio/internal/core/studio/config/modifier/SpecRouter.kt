/*
 * Reads the spec type from the spec file, picks the strategy registered for that type and forwards
 * the provided or consumed spec to it. If the type cannot be determined or no strategy matches,
 * the config comes back unchanged as a one-element list.
 */
package io.ralraro.studio.internal.core.studio.config.modifier

import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import java.io.File

internal object SpecRouter {
    /**
     * firstOrNull means the earliest entry wins if two strategies ever share a specType.
     */
    private val strategies: List<SpecStrategy> = listOf(
        OpenApiSpecStrategy,
        SoapSpecStrategy,
        AsyncApiSpecHandler
    )

    fun routeProvided(file: File, config: SpecExecutionConfig, provided: ProvidedSpec): List<SpecExecutionConfig> {
        // runCatching turns any exception from requireSpecType into null, so the config is kept as
        // is instead of the call failing.
        val specType = runCatching { file.requireSpecType() }.getOrNull() ?: return listOf(config)
        val strategy = strategies.firstOrNull { it.specType == specType } ?: return listOf(config)
        return strategy.withProvidedSpec(config, provided)
    }

    fun routeConsumed(file: File, config: SpecExecutionConfig, consumed: ConsumedSpec): List<SpecExecutionConfig> {
        val specType = runCatching { file.requireSpecType() }.getOrNull() ?: return listOf(config)
        val strategy = strategies.firstOrNull { it.specType == specType } ?: return listOf(config)
        return strategy.withConsumedSpec(config, consumed)
    }
}
