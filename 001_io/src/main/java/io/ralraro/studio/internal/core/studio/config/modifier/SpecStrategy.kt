package io.ralraro.studio.internal.core.studio.config.modifier

import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.util.SpecType

/**
 * One implementation per SpecType. Each method returns the entries that replace the given config,
 * which may be more than one.
 */
internal sealed interface SpecStrategy {
    val specType: SpecType

    fun withProvidedSpec(config: SpecExecutionConfig, provided: ProvidedSpec): List<SpecExecutionConfig>
    fun withConsumedSpec(config: SpecExecutionConfig, consumed: ConsumedSpec): List<SpecExecutionConfig>
}
